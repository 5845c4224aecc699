/*
 * Drives the app's server-facing bridge methods (reg, httpexport, httpexportupdate, httpget,
 * httpreq, templates and remote tables) end to end under Robolectric against a MakeAppServer on a
 * loopback port. Each test gets a fresh server in a temporary folder and a launched Phone whose
 * PageHolder's regServer points at it. Messages go in through Phone.send. Results are read from
 * the returned answer, from the last javascript: URL that RecordingWebView recorded, or straight
 * from the app's SQLite files through StartTest.column and exec. makeTable must run before any
 * step that imports into or exports from DT_3070.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.StartTest.column;
import static com.quadano.makeapp.StartTest.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.MakeAppServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * JUnit builds a new instance for each test, and the Phone constructor empties the shared
     * background queue and RecordingWebView's lists, so RecordingWebView.last only ever shows
     * scripts from the current test.
     */
    final Phone phone = new Phone();
    final MyUtils paths = new MyUtils();
    /**
     * Full path of the app database that launch opens as the current form; column and exec read
     * and change this file directly.
     */
    final String app = paths.parPath + "shs-worldreligions.makeapp";
    MakeAppServer server;
    PageHolder ph;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the port actually bound.
        // regServer is set only after launch, because it is a field of the PageHolder that launch
        // returns.
        server = new MakeAppServer(0, Files.createTempDirectory("server").toFile());
        ph = phone.launch();
        ph.regServer = server.url();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** DT_3070 (F_3071 name, F_3072 date, F_3073 time, F_3074 synced) in the app. */
    void makeTable() {
        // Phone.update sends the create statement to the current form, so the table is made in
        // that form's app file, the same file that app names.
        phone.send(Phone.update("DT_3070", "create table DT_3070 (rec_id integer, F_3071 text, F_3072 text, F_3073 text, F_3074 text)"));
    }

    /**
     * Builds the params object in the unquoted-key notation the bridge accepts. more is pasted
     * straight after the payload, so it must be empty or start with a comma: params("u","[]","")
     * gives params:{url:'u',header:[...],payload:[]}.
     */
    static String params(String url, String payload, String more) {
        return "params:{url:'" + url + "',header:[{Key:'Content-Type',Value:'application/json'}],payload:" + payload + more + "}";
    }

    /**
     * httpexport of DT_3070 to records.php under the name table, sending F_3071 as name and using
     * F_3074 as the sync flag; the server answers with every record it holds for that name.
     */
    static String export(String table) {
        return "{method:'httpexport'," + params("makeappserver/records.php", "[]",
                ",TargetTable:'3070',Filter:'',SyncStat:'3074',APITable:'" + table + "',Fields:[{Field:'3071',Value:'name'}]") + "}";
    }

    /**
     * httpreq reads the server's people records into DT_3070: id becomes rec_id, and born is
     * parsed with the given pattern. dur is taken as milliseconds, so 5400000 ms, which is 1.5 h,
     * is stored as 1:30:00. The payload carries no Records, so the server only sends back what it
     * already holds.
     */
    static String httpreq(String url) {
        return "{method:'httpreq',type:0," + params(url, "[{Key:'table',Value:'people'}]", ",ReturnSource:'people',recid:'id',TargetTable:'3070',"
                + "Fields:[{Field:'3071',Value:'name'},{Field:'3072',Value:'born@yyyy-MM-dd HH:mm:ss'},{Field:'3073',Value:'dur@TIMEINMILLIS'}]") + "}";
    }

    /**
     * Returns the first open form with that FormID, or null, so a message can go to a form that is
     * not the current one.
     */
    WvCustom form(String formID) {
        for (WvCustom wv : ph.guidCollections) if (wv.FormID.equals(formID)) return wv;
        return null;
    }

    @Test
    public void registerAndEnrol() throws Exception {
        JSONObject first = new JSONObject(phone.send("{method:'reg',type:0,email:'ann@example.org',pwd:'secret'}"));
        assertEquals("ann@example.org", first.getString("reguser"));
        assertEquals("secret", first.getString("regpwd"));
        // A second reg with the same address and password must give back the regid the server
        // handed out the first time, while a wrong password gives stat false.
        JSONObject again = new JSONObject(phone.send("{method:'reg',type:0,email:'ann@example.org',pwd:'secret'}"));
        assertEquals(first.getString("regid"), again.getString("regid"));
        JSONObject wrong = new JSONObject(phone.send("{method:'reg',type:0,email:'ann@example.org',pwd:'guess'}"));
        assertFalse(wrong.getBoolean("stat"));

        // type 1 accepts the registration: the regid is stored under reg-id, and the app switches
        // to MyApps form 3003.
        phone.send("{method:'reg',type:1,reguser:'ann@example.org',regpwd:'secret',regid:'" + first.getString("regid") + "'}");
        assertEquals(first.getString("regid"), PreferenceManager.getDefaultSharedPreferences(ph).getString("reg-id", ""));
        assertEquals(paths.parPath + "MyApps.makeapp", ph.getCurrentForm().ParName);
        assertEquals("3003", ph.getCurrentForm().FormID);
    }

    @Test
    public void httpexportThenHttpexportupdate() {
        makeTable();
        exec(app, "insert into DT_3070 (rec_id,F_3071,F_3074) values (1,'Ann',null),(2,'Bob','true')");
        // Only Ann is sent: Bob's F_3074 is already 'true', and each exported row carries its
        // rec_id as makeapp_rec_id.
        assertEquals("{\"people\":[{\"makeapp_rec_id\":1,\"name\":\"Ann\"}]}", phone.send(export("people")));
        // httpexportupdate marks the exported rows as synced, so afterwards both rows read true.
        assertEquals("done", phone.send("{method:'httpexportupdate',params:{TargetTable:'3070',Filter:'',SyncStat:'3074'}}"));
        assertEquals("true,true", column(app, "DT_3070", "F_3074"));
        exec(app, "insert into DT_3070 (rec_id,F_3071) values (3,'Cy')");
        // Only Cy is unsynced now, but the answer lists Ann as well, because the server adds each
        // post to the records it already holds for people.
        assertEquals("{\"people\":[{\"makeapp_rec_id\":1,\"name\":\"Ann\"},{\"makeapp_rec_id\":3,\"name\":\"Cy\"}]}", phone.send(export("people")));
    }

    @Test
    public void httpgetThenHttpreqImports() {
        // An httpget whose payload posts Di under people; the server's answer comes back to the
        // page unchanged.
        String di = "[{Key:'table',Value:'people'},{Key:'Records',Value:[{id:'11',name:'Di',born:'2020-03-04 15:30:00',dur:'5400000'}]}]";
        assertEquals("{\"people\":[{\"id\":\"11\",\"name\":\"Di\",\"born\":\"2020-03-04 15:30:00\",\"dur\":\"5400000\"}]}",
                phone.send("{method:'httpget'," + params("makeappserver/records.php", di, "") + "}"));
        // Form 3005 is opened as a background process and is added last to guidCollections.
        phone.send(FormsTest.runform("shs-worldreligions", "3005", ",isbgproc:'true'"));
        WvCustom bg = ph.guidCollections.get(ph.guidCollections.size() - 1);
        // A background form's httpget answers "" and hands the result back by loading a
        // pendingCallBack script, which the next line checks.
        assertEquals("", phone.send(bg, "{method:'httpget'," + params("makeappserver/records.php", "[{Key:'table',Value:'bg'},{Key:'Records',Value:[{id:'1'}]}]", "") + "}"));
        assertEquals("javascript:pendingCallBack(JSON.parse(\"{\\\"bg\\\":[{\\\"id\\\":\\\"1\\\"}]}\"))", RecordingWebView.last());
        makeTable();
        // Di is imported here only because the server still holds the record posted by the first
        // httpget in this test.
        phone.send(httpreq("makeappserver/records.php"));
        assertEquals("javascript:pendingCallBack({\"stat\":true,\"msg\":\"Success\"})", RecordingWebView.last());
        assertEquals("11", column(app, "DT_3070", "rec_id"));
        assertEquals("Di|2020-03-04T15:30|1:30:00", column(app, "DT_3070", "F_3071||'|'||F_3072||'|'||F_3073"));

        phone.send(httpreq("makeappserver/missing.php"));
        // missing.php gets a 404 with an empty body, which the app reports as an empty server
        // response.
        assertEquals("javascript:pendingCallBack({\"stat\":false,\"msg\":\"Empty Server Response\"})", RecordingWebView.last());
        // With no active network, httpreq fails with a network message, httpget answers nonetwork,
        // and DT_3070 still holds only row 11.
        shadowOf((ConnectivityManager) ph.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        phone.send(httpreq("makeappserver/records.php"));
        assertEquals("javascript:pendingCallBack({\"stat\":false,\"msg\":\"Slow or No Network Connection\"})", RecordingWebView.last());
        assertEquals("nonetwork", phone.send("{method:'httpget'," + params("makeappserver/records.php", di, "") + "}"));
        assertEquals("11", column(app, "DT_3070", "rec_id"));
    }

    @Test
    public void templatesUploadAndDownload() throws Exception {
        String myApps = paths.parPath + "MyApps.makeapp";
        phone.send(FormsTest.runform("MyApps", "3003", ""));
        phone.send(Phone.insert("DT_3001", "{F_3005:''}", ""));
        // type 1 makes a local page file and answers its id; the next lines fill that file's
        // DT_1003 to DT_1005 so that there is something to upload.
        String pageID = phone.send("{method:'templates',type:1,pageid:'',recid:'1'}");
        File page = new File(paths.pageTemplatePath + pageID + ".makeapp");
        exec(page.getPath(), "insert into DT_1003 values (5001,null)");
        exec(page.getPath(), "insert into DT_1004 values (1,'5001')");
        exec(page.getPath(), "insert into DT_1005 values (1,'1','Quiz')");
        // type 2 uploads the page. The server keeps it under a new id, which ends up in MyApps'
        // DT_3001.F_3005. The file under the old id is gone, and a file under the new id exists.
        phone.send(form("3003"), "{method:'templates',type:2,pageid:'" + pageID + "',tnail:'',pageName:'Quiz',pageDesc:''}");
        String uploaded = column(myApps, "DT_3001", "F_3005");
        assertFalse(uploaded.equals(pageID));
        assertFalse(page.exists());
        assertTrue(new File(paths.pageTemplatePath + uploaded + ".makeapp").exists());

        phone.send(FormsTest.runform("shs-worldreligions", "1031", ""));
        WvCustom caller = ph.getCurrentForm();
        phone.send(FormsTest.runform("Templates", "", ""));
        // type 3 downloads the page by id from the Templates form and loads addFromTemplate with
        // its tables into the form that was current before Templates opened. That form is no
        // longer among the open forms afterwards.
        phone.send("{method:'templates',type:3,pageid:'" + uploaded + "',pageName:'Quiz'}");
        assertEquals("javascript:addFromTemplate({\"tpForms\":[{\"rec_id\":\"5001\",\"F_103\":\"\"}],\"tpSections\":[{\"rec_id\":\"1\",\"F_14\":\"5001\"}],"
                + "\"tpObjects\":[{\"rec_id\":\"1\",\"F_19\":\"1\",\"F_20\":\"Quiz\"}]});", RecordingWebView.last());
        assertEquals(caller, RecordingWebView.lastTarget());
        assertFalse(ph.guidCollections.contains(caller));

        // type 4 uploads the app as a template from form 3001; the server's UUID id, 36
        // characters, is stored in DT_1026.F_167.
        phone.send(form("3001"), "{method:'templates',type:4,appid:'',appName:'Religions',appDesc:'',tnail:''}");
        String appID = column(app, "DT_1026", "F_167");
        assertEquals(36, appID.length());
        // type 5 downloads that template as a new file named after appName, adds the name to
        // MyApps' DT_3002, and opens MyApps form 1002.
        phone.send("{method:'templates',type:5,appid:'" + appID + "',appName:'Religions copy'}");
        assertEquals("shs-worldreligions", column(paths.parPath + "Religions copy.makeapp", "DT_1026", "F_106"));
        assertEquals("Religions copy", column(myApps, "DT_3002", "F_3002"));
        assertEquals(myApps, ph.getCurrentForm().ParName);
        assertEquals("1002", ph.getCurrentForm().FormID);
    }

    @Test
    public void aRemoteAppsTablesLiveOnTheServer() {
        // Sets the app's DT_1026 settings so that its tables live on the server behind remote.php.
        // A new Phone launches again so that the app reads these settings.
        exec(app, "update DT_1026 set F_169='remoteall', F_170='makeappserver/remote.php', F_167='app1'");
        Phone remote = new Phone();
        remote.launch().regServer = server.url();
        remote.send(Phone.update("DT_3080", "create table DT_3080 (rec_id integer, F_3081 text)", "insert into DT_3080 values (1,'a')"));
        // The insert answers the new rec_id, 2, after the row 1 made by the update.
        assertEquals("2", remote.send(Phone.insert("DT_3080", "{F_3081:'b'}", "")));
        assertEquals("[{\"rec_id\":\"2\",\"F_3081\":\"b\"},{\"rec_id\":\"1\",\"F_3081\":\"a\"}]", remote.send(Phone.select("DT_3080", "", "rec_id desc", "")));
        // Field 3089 does not exist on the server table, so it is exported as an empty string.
        assertEquals("{\"r\":[{\"makeapp_rec_id\":1,\"a\":\"a\",\"none\":\"\"},{\"makeapp_rec_id\":2,\"a\":\"b\",\"none\":\"\"}]}", remote.send("{method:'httpexport',"
                + params("makeappserver/records.php", "[]", ",TargetTable:'3080',Filter:'',SyncStat:'',APITable:'r',Fields:[{Field:'3081',Value:'a'},{Field:'3089',Value:'none'}]") + "}"));
        // The local app file has no DT_3080, which shows that the create and inserts ran on the
        // server.
        SQLiteDatabase local = SQLiteDatabase.openDatabase(app, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, DatabaseUtils.queryNumEntries(local, "sqlite_master", "name='DT_3080'"));
        local.close();
    }
}
