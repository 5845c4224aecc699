/*
 * Checks what the app does when it starts and when it opens a file. This covers copying the
 * bundled apps on first launch, keeping the user's rows through an upgrade, and LoadMA opening a
 * file or falling back to MyApps while adding the settings it lacks. It also covers data triggers
 * and action pages running as background forms, and zoomimage and runurl starting their
 * activities. column and exec open an app's SQLite file directly, so tests can read and change
 * data without the app; ServerTest uses them too. Each test drives the app through Phone, whose
 * send waits until all queued and background work is done.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.quadano.shsworldreligions.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Base64 text passed unchanged as the zoomimage value; the test only requires that ImgActivity
     * ends up showing a non-null bitmap made from it.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4oKAARAwQCgAejgQBl4tBnAAAAABJRU5ErkJggg==";
    /**
     * Folder holding the app files; a file's path is this folder plus the name plus .makeapp.
     */
    final String dir = new MyUtils().parPath;
    final Phone phone = new Phone();

    /** The values of column of table's rows in file, joined by commas, in rec_id order. */
    static String column(String file, String table, String column) {
        // column can be any SQL expression, such as F_3071||'|'||F_3072, but the table must have
        // rec_id. A missing table or column makes rawQuery throw, so an empty-string result shows
        // that the column exists and has no rows.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery("select " + column + " from " + table + " order by rec_id", null)) {
            while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
        } finally {
            // Closing the database in finally also runs when the query throws.
            db.close();
        }
        return sb.toString();
    }

    static void exec(String file, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    /**
     * Returns the first background form with that FormID, or null when no such form is open.
     */
    WvCustom background(String formID) {
        for (WvCustom wv : phone.pageHolder.guidCollections) if (wv.isBGProcess && wv.FormID.equals(formID)) return wv;
        return null;
    }

    @Test
    public void firstLaunchCopiesTheAppsAndOpensTheStartForm() {
        PageHolder ph = phone.launch();
        for (String f : new String[] { "systemcore", "shs-worldreligions", "perc vault" })
            assertTrue(f, new File(dir + f + ".makeapp").exists());
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(ph).getString("appver", ""));
        // The core version 2 here is the value LoadMA writes into DT_1026.F_133 of files it opens
        // in the tests below.
        assertEquals(2, ((MakeApp) ph.getApplication()).coreVersion);
        WvCustom wv = ph.getCurrentForm();
        assertEquals(dir + "shs-worldreligions.makeapp", wv.ParName);
        assertEquals("3001", wv.FormID);
        assertTrue(shadowOf((WebView) wv).getLastLoadedUrl().startsWith("file:///android_asset/www/pageholder.html?parName="));
        // Both file-URL access settings must be off in the form's web view.
        assertFalse(wv.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(wv.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void upgradeKeepsTheUsersRowsAndEveryLaunchKeepsPercVaults() {
        phone.launch();
        String app = dir + "shs-worldreligions.makeapp", vault = dir + "perc vault.makeapp";
        exec(app, "delete from DT_3064");
        exec(app, "insert into DT_3064 (rec_id,F_3065) values (1,'Mine')");
        exec(vault, "delete from DT_3002");
        exec(vault, "insert into DT_3002 (rec_id,F_3002) values (7,'kept')");
        exec(vault, "insert into DT_3018 (rec_id,F_3018) values (8,'kept too')");
        // Setting appver to 0.9, below the current 1.0, makes the next launch act as an upgrade.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("appver", "0.9").commit();

        // The user's row in the app and both vault tables must come through that upgrade
        // unchanged, and appver must go back to 1.0.
        new Phone().launch();
        assertEquals("Mine", column(app, "DT_3064", "F_3065"));
        assertEquals("kept", column(vault, "DT_3002", "F_3002"));
        assertEquals("kept too", column(vault, "DT_3018", "F_3018"));
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("appver", ""));
    }

    @Test
    public void loadMAOpensTheFileAndBringsItUpToTheCoreVersion() {
        phone.launch();
        String old = dir + "old app café.makeapp";
        // A minimal old file with one settings row at F_133 = 1 and an empty DT_1035; the accented
        // name checks that such a path opens.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("create table DT_1026 (rec_id integer, F_106 text, F_110 text, F_133 text)");
        db.execSQL("insert into DT_1026 values (1,'old app','3001','1')");
        db.execSQL("create table DT_1035 (rec_id integer, F_145 text, F_149 text, F_150 text)");
        db.close();

        PageHolder ph = new Phone().view(new File(old));
        assertEquals(old, ph.getCurrentForm().ParName);
        assertEquals("3001", ph.getCurrentForm().FormID);
        // Opening the file brings F_133 up to 2, adds F_165 to DT_1035 and creates DT_1005 with
        // F_20, both with no rows.
        assertEquals("2", column(old, "DT_1026", "F_133"));
        assertEquals("", column(old, "DT_1035", "F_165"));
        assertEquals("", column(old, "DT_1005", "F_20"));
    }

    @Test
    public void loadMAFallsBackToMyAppsAndGivesAFileItsMissingSettings() {
        phone.launch();
        phone.send(FormsTest.runform("MyApps", "", ""));
        String myApps = dir + "MyApps.makeapp";
        // A VIEW intent with no data opens MyApps.
        assertEquals(myApps, new Phone().open(Robolectric.buildActivity(LoadMA.class, new Intent(Intent.ACTION_VIEW)).setup().get()).getCurrentForm().ParName);
        ShadowContentResolver.registerProviderInternal("files", new ContentProvider() {
            public boolean onCreate() { return true; }
            // The provider answers every query with an empty cursor, and that content URI also
            // falls back to MyApps.
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://files/7"));
        assertEquals(myApps, new Phone().open(Robolectric.buildActivity(LoadMA.class, view).setup().get()).getCurrentForm().ParName);

        // Runs twice: once with no DT_1026 at all, and once with a DT_1026 that has no rows. The
        // statement's length makes the file names differ, 0 in the first run. Both must end with
        // F_133 = 2.
        for (String settings : new String[] { "", "create table DT_1026 (rec_id integer, F_133 text)" }) {
            String bare = dir + "no settings " + settings.length() + ".makeapp";
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(bare, null);
            db.execSQL("create table DT_1001 (rec_id integer, F_171 text, F_172 text, F_173 text)");
            db.execSQL("create table DT_1035 (rec_id integer, F_145 text, F_149 text, F_150 text, F_165 text)");
            if (settings.length() > 0) db.execSQL(settings);
            db.close();
            PageHolder ph = new Phone().view(new File(bare));
            assertEquals(bare, ph.getCurrentForm().ParName);
            assertEquals("2", column(bare, "DT_1026", "F_133"));
            ph.finish();
        }
    }

    @Test
    public void dataTriggersAndActionPagesRunAsBackgroundForms() {
        phone.launch();
        // A DT_1035 row that ties DT_3064 to form 3050. reloadapp is sent so that the app reads
        // the new row; before any insert, no 3050 background form is open.
        phone.send(Phone.insert("DT_1035", "{\"F_145\":\"1\",\"F_149\":\"1\",\"F_150\":\"DT_3064\",\"F_165\":\"3050\"}", ""));
        phone.send("{\"method\":\"reloadapp\"}");
        assertEquals(null, background("3050"));
        // The insert answers the new rec_id, 7, and fires the trigger, which opens form 3050 in
        // the background.
        assertEquals("7", phone.send(Phone.insert("DT_3064", "{\"F_3065\":\"Jainism\"}", "")));
        assertNotNull(background("3050"));
        int forms = phone.pageHolder.guidCollections.size();
        phone.send("{method:'tableimport',source:'3064',table:'3064',fields:[{field:'F_3065',value:'F_3065'}],filter:'rec_id=1'}");
        // The one-row tableimport into DT_3064 must leave exactly two more forms open.
        assertEquals(forms + 2, phone.pageHolder.guidCollections.size());

        phone.send("{\"method\":\"runactionpage\",\"formID\":\"3060\"}");
        assertNotNull(background("3060"));
    }

    @Test
    public void zoomimageAndRunurlShowTheirImageAndPage() {
        phone.launch();
        phone.send("{\"method\":\"zoomimage\",\"value\":\"" + PNG + "\"}");
        // started collects every activity started since the Phone was made, so the ImgActivity is
        // at 0 and runurl's activity at 1.
        Intent img = phone.started.get(0);
        assertEquals(ImgActivity.class.getName(), img.getComponent().getClassName());
        ImgActivity ia = Robolectric.buildActivity(ImgActivity.class, img).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) ia.findViewById(R.id.imgLogo)).getDrawable()).getBitmap());
        ia.findViewById(R.id.close).performClick();
        assertTrue(ia.isFinishing());

        // runurl answers Ok and starts a WvActivity that loads the given URL.
        assertEquals("Ok", phone.send("{\"method\":\"runurl\",\"url\":\"https://example.org/page\"}"));
        Intent web = phone.started.get(1);
        WvActivity wa = Robolectric.buildActivity(WvActivity.class, web).setup().get();
        assertEquals("https://example.org/page", shadowOf((WebView) wa.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
