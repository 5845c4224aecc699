package com.quadano.makeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The phone's part under Robolectric and no more: starts Splash (or LoadMA on a VIEW intent),
 * opens the PageHolder it starts, hands a page's message to a form's bridge
 * (WebChromeClient.onJsPrompt, message as 4th argument) and lets queued and background work finish.
 */
public class Phone {
    /**
     * Shared by all Phones because the executor override is static. Each constructor clears the
     * list and points the override at it again.
     */
    private static final List<Runnable> background = new ArrayList<Runnable>();
    public final List<Intent> started = new ArrayList<Intent>();
    public PageHolder pageHolder;

    public Phone() {
        background.clear();
        RecordingWebView.scripts.clear();
        RecordingWebView.targets.clear();
        // AsyncTasks are queued here instead of running on threads of their own, so settle() runs
        // them on the test thread in order.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Splash as the launcher starts it, then the PageHolder it opens. */
    public PageHolder launch() {
        return open(Robolectric.buildActivity(Splash.class).setup().get());
    }

    /** LoadMA on a VIEW intent for file, then the PageHolder it opens. */
    public PageHolder view(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        return open(Robolectric.buildActivity(LoadMA.class, view).setup().get());
    }

    PageHolder open(Activity starter) {
        // Gives the app a fixed ANDROID_ID before the PageHolder is built.
        Settings.Secure.putString(starter.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Intent intent = shadowOf(starter).getNextStartedActivity();
        pageHolder = Robolectric.buildActivity(PageHolder.class, intent).setup().get();
        settle();
        return pageHolder;
    }

    /** Sends message to wv's bridge; the answer once the work it started is done (null if none). */
    public String send(WvCustom wv, String message) {
        // An array so the receiver can write into it. It stays null if the bridge never completes
        // the prompt.
        final String[] answer = { null };
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                answer[0] = ((JsPromptResult) r).getStringResult();
            }
        });
        // The URL argument is the view's last loaded URL. Because RecordingWebView passes scripts
        // on too, that may be a javascript: URL rather than the page.
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, shadowOf(wv).getLastLoadedUrl(), "", message, result);
        settle();
        return answer[0];
    }

    /** Sends message to the current form. */
    public String send(String message) {
        return send(pageHolder.getCurrentForm(), message);
    }

    /**
     * Built by concatenation, so no argument may contain a double quote or a backslash.
     */
    static String select(String table, String where, String order, String resultCatcher) {
        return "{\"method\":\"select\",\"tableID\":\"" + table + "\",\"whereStatement\":\"" + where + "\",\"subSelect\":\"\",\"order\":\""
                + order + "\",\"resultCatcher\":\"" + resultCatcher + "\",\"postExecute\":\"\",\"addFields\":false,\"getFromData\":false}";
    }

    static String insert(String table, String fields, String recID) {
        // fields goes in raw and must already be a JSON object; recID goes into subSelect.
        return "{\"method\":\"insert\",\"tableID\":\"" + table + "\",\"whereStatement\":" + fields + ",\"subSelect\":\"" + recID + "\"}";
    }

    /** An update message running each statement on table. */
    static String update(String table, String... sql) {
        try {
            // Built with JSONObject so statements holding quotes are escaped. whereStatement
            // carries the array as a JSON string, not as an array.
            return new org.json.JSONObject().put("method", "update").put("tableID", table)
                    .put("whereStatement", new org.json.JSONArray(java.util.Arrays.asList(sql)).toString()).toString();
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs queued and background work until none is left; keeps the activities started. */
    public void settle() {
        // Repeats until both queues are empty at once, because background tasks post to the main
        // looper and main-looper work can queue more tasks.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (!background.isEmpty()) {
                background.remove(0).run();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || !background.isEmpty());
        // Only starts made by the PageHolder are collected, in order. The starter activity's own
        // starts are read in open().
        Intent next;
        while ((next = shadowOf(pageHolder).getNextStartedActivity()) != null) started.add(next);
    }
}
