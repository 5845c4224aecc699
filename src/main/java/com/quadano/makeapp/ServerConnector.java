/*
 * Handles "managereg" messages from a web view. Type 0 builds a registration request as JSON,
 * passes it to WvCustom.httpExec and returns "waitforresult"; type 1 saves the returned
 * credentials to prefs and opens a form. Header and payload entries are arrays of {"Key","Value"}
 * objects built by placeInJsonArray. pageHolder must be set before manageReg is called, because
 * every path uses it.
 */
package com.quadano.makeapp;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConnector
{
    PageHolder pageHolder = null;
    /**
     * Only type 0 returns "waitforresult"; type 1 and any other type return an empty string.
     */
    public String manageReg(String message, WvCustom wv){
        String retValue = "";
        // A missing or non-integer type reads as 0.
        Integer type = pageHolder.mutl.getJsonFieldInteger("managereg", message, "type");
        switch(type){
            case 0:
                regcheck(message, wv);
                retValue = "waitforresult";
                break;
            case 1:
                enrollComplete(message);
                break;
        }
        return retValue;
    }

    /**
     * A missing field aborts parsing, and then nothing is saved to prefs.
     */
    private void enrollComplete(String message){
        String regUsr = "", regPwd = "", regID = "";
        try {
            JSONObject json = new JSONObject(message);
            regUsr = json.getString("reguser");
            regPwd = json.getString("regpwd");
            regID = json.getString("regid");
            pageHolder.setPrefs(regUsr, regPwd, regID);
        }catch(Exception ex){}

        // This call sits outside the try, so the form opens even when the credentials were not
        // saved.
        pageHolder.newForm(pageHolder.mutl.parPath + "MyApps.makeapp", "3003", "1", "", "","", "", "", false);

    }

    private void regcheck(String message, WvCustom wv){
        String content = "";
        // The progress bar is shown here, and nothing in this class hides it again.
        pageHolder.pbar.setVisibility(View.VISIBLE);

        try {
            JSONObject json = new JSONObject(message);
            String email = json.getString("email");
            String pwd = json.getString("pwd");

            JSONObject cJson = new JSONObject();
            cJson.put("url", pageHolder.regServer + "/reg.php");

            JSONArray payLoad = new JSONArray();
            JSONArray header = new JSONArray();

            placeInJsonArray(header,"Content-Type", "application/json");
            placeInJsonArray(header,"x-baasbox-appcode", pageHolder.appcode);
            placeInJsonArray(payLoad,"emailadd", email);
            placeInJsonArray(payLoad,"pwd", pwd);
            placeInJsonArray(payLoad,"imei", pageHolder.IMEI);

            cJson.put("header", header);
            cJson.put("payload", payLoad);

            JSONObject msg = new JSONObject();
            msg.put("params", cJson);

            content = msg.toString();

        }catch(Exception ex){}

        // If parsing fails, for example when "email" is missing, content stays empty and httpExec
        // is still called with that empty string.
        wv.httpExec(content);
    }

    /**
     * Appends one pair object; for example ("pwd", "x") adds {"Key":"pwd","Value":"x"} to arr.
     */
    private void placeInJsonArray(JSONArray arr, String key, String value){
        try {
            JSONObject json = new JSONObject();
            json.put("Key", key);
            json.put("Value", value);

            arr.put(json);
        }catch(Exception ex){}
    }
}
