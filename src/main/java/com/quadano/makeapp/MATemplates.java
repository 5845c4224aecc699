/*
 * Routes template commands that arrive as JSON from the web view to page and app template actions,
 * and relays the results back through the shared WvCustom and its page holder. translateTemplates
 * reads the numeric "type" field and takes one of five paths. It can open a local page in the
 * editor, upload a page or app template in a background AsyncTask, or ask the page holder to
 * download one. After an upload succeeds, the id the server returns is written into the local
 * database with ParTB. For a page, the local page file is also renamed so it matches that id.
 * Every path reads its folders, server address and registration id from wv.pageHolder, so that
 * holder must be set up first.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.os.AsyncTask;

import java.io.File;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MATemplates {

    /**
     * Web view that sends the template messages; its pageHolder, ParName, FormID and FormGuid
     * supply paths, server, database and form context for every method here.
     */
    WvCustom wv;

    public MATemplates(WvCustom wvCustom) {
        wv = wvCustom;
    }
    /**
     * Returns the page id only for type 1 (a newly created GUID when the message's pageid was
     * empty). Types 2 to 5, unknown types and any failure return "". A missing JSON key or a
     * non-numeric recid throws, and the exception is only logged here.
     */
    public String translateTemplates(String message){
        String retValue = "";
        try {
            JSONObject j = new JSONObject(message);
            switch (j.getInt("type")){
                case 1: {
                    retValue = manageLocalPage(j.getString("pageid"), j.getString("recid"));
                }
                break;
                case 2: {
                    // Upload Page
                    runUploadPage uploadPage = new runUploadPage();
                    // Fields must be assigned before execute(), because doInBackground reads them
                    // on the worker thread.
                    uploadPage.pageID = j.getString("pageid");
                    uploadPage.tNail = j.getString("tnail");
                    uploadPage.pageName = j.getString("pageName");
                    uploadPage.pageDesc =  j.getString("pageDesc");
                    uploadPage.execute();
                }
                break;

                case 3:{
                    // Download Page Template
                    String urlPage = wv.pageHolder.regServer + "pagetemplates/" + j.getString("pageid") + ".page";
                    // The download is saved under the page id, so manageLocalPage and
                    // uploadPageTemplate can later find it by id.
                    String destPage = wv.pageHolder.mutl.parPath   + j.getString("pageid") + ".makeapp";
                    wv.pageHolder.downloadFileNow(urlPage,destPage,j.getString("pageName"),"2");

                }
                break;

                case 4: {
                    // Upload App Template
                    runUploadAppTemplate uA = new runUploadAppTemplate();
                    uA.appID = j.getString("appid");
                    uA.appName = j.getString("appName");
                    uA.appDesc = j.getString("appDesc");
                    uA.tNail = j.getString("tnail");
                    uA.execute();
                }
                break;

                case 5 : {
                    // Download App Template
                    String url = wv.pageHolder.regServer + "apptemplates/" + j.getString("appid") + ".app";
                    // Unlike pages, app templates are saved under their display name rather than
                    // their id.
                    String dest = wv.pageHolder.mutl.parPath + j.getString("appName") + ".makeapp";
                    wv.pageHolder.downloadFileNow(url,dest,j.getString("appName"),"1");

                }
                break;
            }
        } catch (Exception e){
            wv.pageHolder.mutl.pLog("translateTemplate Error:" + e.getMessage());
        }
        return retValue;
    }

    /**
     * Builds the {"Key":..., "Value":...} row shape that MyUtils.HTTPPostNow expects in its
     * "header" and "payload" arrays. Any JSON error is swallowed, and the row is then left out.
     */
    private void placeInJsonArray(JSONArray arr,String key,String value ) {
        try {
            JSONObject json = new JSONObject();
            json.put("Key",key);
            json.put("Value", value);
            arr.put(json);
        } catch (Exception e){

        }
    }
    /**
     * Sends the current app file (wv.ParName) as a multipart upload together with the registration
     * id and the template's metadata. It blocks on the network, so it is only called from
     * runUploadAppTemplate's background thread.
     */
    private String uploadAppTemplate(String appID,String tnail,String appname,String appdesc){
        String retValue = "";
        File file = new File(wv.ParName);
        try {
            HttpClient client = new DefaultHttpClient();
            String postURL = wv.pageHolder.regServer  + "uploadapptemplate.php";

            HttpPost post = new HttpPost(postURL);
            FileBody bin = new FileBody(file);
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("app-file", bin);
            reqEntity.addPart("regid",new StringBody(wv.pageHolder.getRegID()));
            reqEntity.addPart("tnail", new StringBody(tnail));
            reqEntity.addPart("appid", new StringBody(appID));
            reqEntity.addPart("appname", new StringBody(appname));
            reqEntity.addPart("appdesc", new StringBody(appdesc));

            post.setEntity(reqEntity);
            HttpResponse response = client.execute(post);
            String responseBody  = EntityUtils.toString(response.getEntity());
            // An empty body means nothing is recorded locally; a non-empty body that is not JSON
            // throws and is logged below.
            if (responseBody.length() > 0){
                JSONObject j = new JSONObject(responseBody);
                ParTB dbParams = new ParTB(wv.pageHolder,wv.ParName,wv.FormID);
                dbParams.getFromData = true;
                // This statement has no WHERE clause, so it writes the returned id into F_167 of
                // every row of DT_1026. Single quotes are doubled so the value stays inside the
                // SQL string literal, for example O'Neil becomes O''Neil.
                String sql = "update DT_1026 set F_167 ='" + j.getString("appid").replace("'", "''") + "'";
                dbParams.rawSql("DT_1026",sql,false);
            }
        } catch (Exception e){
            wv.pageHolder.mutl.pLog("uploadAppTemplate Error" + e.getMessage());
        }
        return retValue;
    }

    private String uploadPageTemplate(String pageID,String tnail, String pagename,String pagedesc){
        String retValue = "";
        // The page being uploaded must already exist as pageTemplatePath/<pageID>.makeapp, which
        // is the layout manageLocalPage creates.
        String maFile = wv.pageHolder.mutl.pageTemplatePath + pageID + ".makeapp";
        File file = new File(maFile);

        try {
            HttpClient client = new DefaultHttpClient();
            String postURL = wv.pageHolder.regServer  + "uploadpage.php";

            HttpPost post = new HttpPost(postURL);
            FileBody bin = new FileBody(file);
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("page-file", bin);
            reqEntity.addPart("regid",new StringBody(wv.pageHolder.getRegID()));
            reqEntity.addPart("tnail", new StringBody(tnail));
            reqEntity.addPart("pageid", new StringBody(pageID));
            reqEntity.addPart("pagename", new StringBody(pagename));
            reqEntity.addPart("pagedesc", new StringBody(pagedesc));

            post.setEntity(reqEntity);
            HttpResponse response = client.execute(post);
            String responseBody  = EntityUtils.toString(response.getEntity());
            wv.pageHolder.mutl.pLog(responseBody);
            if (responseBody.length() > 0){
                JSONObject j = new JSONObject(responseBody);
                //update page template with the id returned by the server
                ParTB dbParams = new ParTB(wv.pageHolder,wv.ParName,wv.FormID);
                dbParams.getFromData = true;
                // Finds the record by its old local id and replaces it with the id the server
                // assigned, so later opens and uploads use the server id.
                String sql = "update DT_3001 set F_3005 ='" + j.getString("pageid").replace("'", "''") + "' where F_3005 ='"+ pageID.replace("'", "''") + "'";
                dbParams.rawSql("DT_3001",sql,false);

                //rename the local page file to the new id
                String maFileNew = wv.pageHolder.mutl.pageTemplatePath  + j.getString("pageid") + ".makeapp";
                File from = new File(maFile);
                File to = new File(maFileNew);
                // The rename runs only after the database update. If the file is gone, the record
                // still moves to the new id, and a later manageLocalPage call would then start
                // from a blank page under that id.
                if (from.exists()) {
                    wv.pageHolder.mutl.pLog("new" + maFileNew);
                    from.renameTo(to);
                }
            }
        } catch (Exception e){
            wv.pageHolder.mutl.pLog("uploadPageTemplate Error" + e.getMessage());
        }
        return retValue;
    }

    /**
     * Makes sure the record has a page id and a page file, then opens the page in the editor form.
     * An empty pageID gets a new random UUID, which is stored in the record's F_3005 before use.
     */
    private String manageLocalPage(String pageID,String recid){

        if (pageID.length()== 0){
            //create one for this record
            String guid = UUID.randomUUID().toString();
            ParTB dbParams = new ParTB(wv.pageHolder,wv.ParName,wv.FormID);
            dbParams.getFromData = true;
            // Long.parseLong throws NumberFormatException for a non-numeric recid. The exception
            // reaches translateTemplates' catch block before any SQL runs.
            long recId = Long.parseLong(recid.trim());
            String sql = "update DT_3001 set F_3005 ='" + guid + "' where rec_id=" + recId;
            dbParams.rawSql("DT_3001",sql,false);

            pageID = guid;
        }
        //Open Editor Page
        String maFile = wv.pageHolder.mutl.pageTemplatePath + pageID + ".makeapp";
        File file = new File(maFile);
        // A page file that does not exist yet is seeded from the bundled BlankPage.makeapp asset.
        // copyAssets performs the same existence check again and never overwrites.
        if (!file.exists()){
            wv.pageHolder.mutl.copyAssets("BlankPage.makeapp",pageID + ".makeapp",wv.pageHolder.mutl.pageTemplatePath);
        }
        wv.pageHolder.newForm(maFile,"1052","1","",wv.FormGuid,"","","",false);

        return pageID;
    }

    /**
     * Requests a page template from the server on a background thread and passes the reply to
     * addFromTemplate in the calling web view's JavaScript.
     */
    private class UsePageTemplate extends AsyncTask<Integer, Integer, String > {
        String pageID;
        String pageName;
        String pageDesc;
        @Override
        protected String doInBackground(Integer... taskParams) {
                // The progress bar is shown for the whole blocking HTTPPostNow call and hidden
                // again once it returns.
                wv.pageHolder.showHidePbar(true);
                // create payload
                JSONArray header = new JSONArray();
                JSONArray payload = new JSONArray();
                placeInJsonArray(header,"CONTENT-TYPE","application/json");
                placeInJsonArray(header,"acccept","application/json");
                placeInJsonArray(payload,"pageid", pageID);

                // Request page template
                JSONObject message = new JSONObject();
                try {
                    JSONObject params = new JSONObject();
                    // The "makeappserver/" prefix is what HTTPPostNow swaps for the registered
                    // server address.
                    params.put("url", "makeappserver/pagetemplate.php");
                    params.put("header",header);
                    params.put("payload", payload);

                    message.put("params",params);
                } catch (Exception e){
                    wv.pageHolder.mutl.pLog("UsePageTemplate Error" + e.getMessage());
                }

                String pInfo = wv.pageHolder.mutl.HTTPPostNow(message.toString());
                wv.pageHolder.showHidePbar(false);

                // Q wraps the name in single quotes and doubles any inner ones, so it can be used
                // as a string literal in the script call. pInfo is inserted unquoted, as a JSON
                // object literal.
                pageName = wv.pageHolder.mutl.Q(pageName);
                wv.pageHolder.mutl.pLog(pageName);
                wv.pageHolder.runScript("javascript:addFromTemplate(" + pInfo + "," + pageName + ") ",wv.pageHolder.wvTemplateCaller);
            return null;
        }
    }

    /**
     * Worker that runs uploadAppTemplate off the UI thread; its four fields are filled by
     * translateTemplates type 4 before execute().
     */
    private class runUploadAppTemplate extends AsyncTask<Integer, Integer, String > {
        String appID;
        String appName;
        String appDesc;
        String tNail;
        @Override
        protected String doInBackground(Integer... taskParams) {
            uploadAppTemplate(appID,tNail,appName,appDesc);
            return null;
        }
    }

    /**
     * Worker that runs uploadPageTemplate off the UI thread; translateTemplates type 2 fills its
     * fields before execute().
     */
    private class runUploadPage extends AsyncTask<Integer, Integer, String > {
        String pageID;
        String pageName;
        String pageDesc;
        String tNail;
        @Override
        protected String doInBackground(Integer... taskParams) {
            uploadPageTemplate(pageID, tNail, pageName, pageDesc);
            return null;
        }
    }
}
