package com.quadano.makeapp;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.MakeAppServer;

/**
 * Starts the app as a phone would: mvn -q test -Dtest=Launch [-Dopen=FILE] [-Dmessages=FILE], with
 * the MakeApp server's stand-in (stubs/) on a free loopback port as its regServer.
 * Each line of the messages file goes to the current form's bridge; the answer, each javascript:
 * URL loaded into a form and each activity started are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free loopback port; url() then reports the port actually
        // bound.
        MakeAppServer server = new MakeAppServer(0, Files.createTempDirectory("makeapp-server").toFile());
        Phone phone = new Phone();
        String open = System.getProperty("open");
        PageHolder ph = open == null ? phone.launch() : phone.view(new File(open).getAbsoluteFile());
        // Set once launch has settled, so only the messages played below are sure to reach this
        // server.
        ph.regServer = server.url();
        WvCustom form = ph.getCurrentForm();
        System.out.println("opened " + form.ParName + " form " + form.FormID);
        String messages = System.getProperty("messages");
        if (messages != null) play(phone, new File(messages));
        server.stop();
    }

    private static void play(Phone phone, File messages) throws Exception {
        PageHolder ph = phone.pageHolder;
        for (String line : Files.readAllLines(messages.toPath())) {
            // Blank lines are skipped rather than sent as empty messages.
            if (line.trim().isEmpty()) continue;
            WvCustom wv = ph.getCurrentForm();
            // Playing stops once no form is current to receive the next line.
            if (wv == null) break;
            // Remember how many scripts there were, so only those loaded because of this line are
            // printed.
            int from = RecordingWebView.scripts.size();
            System.out.println("> " + line);
            System.out.println("answer: " + phone.send(wv, line));
            for (String s : RecordingWebView.scripts.subList(from, RecordingWebView.scripts.size())) System.out.println("script: " + s);
            for (Intent i : phone.started) System.out.println("started: " + i);
            // Cleared after printing, so each activity is printed once, under the line that
            // started it.
            phone.started.clear();
        }
    }
}
