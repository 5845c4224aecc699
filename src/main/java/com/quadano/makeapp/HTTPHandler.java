/*
 * Posts a JSON request message off the UI thread through the pageHolder.mutl helpers and reports
 * the outcome of insert-type requests back to the page. translatehttp starts RunHTTPPReq, whose
 * doInBackground posts the message, reads its type and, for type 0, calls insertImport with the
 * reply. insertImport maps each returned record onto the requested fields, inserts it through
 * wv.runInsert, and finally runs pendingCallBack in the page with a stat/msg object. The progress
 * bar is shown around the request unless wv.isBGProcess is set.
 */
package com.quadano.makeapp;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPHandler {

    /**
     * Web view whose pageHolder supplies the HTTP, logging, date and script helpers used below.
     */
    public WvCustom wv;



    public  HTTPHandler(WvCustom wvcustom) {
        wv = wvcustom;
    }

    /**
     * Each call runs a new AsyncTask carrying the message; results reach the page through
     * pendingCallBack, not a return value.
     */
    public void translatehttp(String message) {
        RunHTTPPReq req = new RunHTTPPReq();
        req.message = message;
        req.execute();
    }
    /**
     * Strips the literal NZST text so that the rest can be parsed with the given date format.
     */
    private String cleanDate(String value) {
        return value.replace("NZST","");
    }

    /**
     * Checks run in order and a later one overwrites msg, so a recorded httpErr overrides both
     * nonetwork and an empty body.
     */
    private void insertImport(String message,String data) {
        Boolean stat = true;
        String msg = "Success";
        if (data.equals("nonetwork")) {
            stat = false;
            msg = "Slow or No Network Connection";
        }
        if (data.length()==0) {stat = false;msg = "Empty Server Response";}
        if (wv.pageHolder.mutl.httpErr.length()>0) {stat = false;msg = wv.pageHolder.mutl.httpErr;wv.pageHolder.mutl.pLog(msg);}
        if (stat) {

            try {

                // message must hold params with Fields (each with Field and Value), ReturnSource,
                // recid and TargetTable; a missing key throws and is reported as an Insert Import
                // Error.
                JSONObject params = new JSONObject(message);

                params = params.getJSONObject("params");
                JSONArray fJ =  params.getJSONArray("Fields");

                JSONObject dValue = new JSONObject(data);
                JSONArray dArr = dValue.getJSONArray(params.getString("ReturnSource"));

                for (int i=0; i<dArr.length(); i++) {
                    JSONObject fieldsColl = new JSONObject();
                    JSONObject rec = dArr.getJSONObject(i);
                    for (int f=0;f<fJ.length();f++){
                        // Field 12 becomes key F_12. A Value of created@TIMEINMILLIS reads
                        // rec.created and converts it with milliToHr; any other text after @ is a
                        // date format for convertToDateTime, and with no @ the string is copied as
                        // is.
                        String fName = "F_"+fJ.getJSONObject(f).getString("Field").trim();
                        String iField = fJ.getJSONObject(f).getString("Value").trim();
                        String value = "";

                        int pos = iField.indexOf("@");

                        if (pos>=0) {
                            String dFormat = iField.substring(pos+1);
                            iField = iField.substring(0,pos);

                            value= rec.getString(iField);
                            if (dFormat.equals("TIMEINMILLIS")) // time format
                            {
                                value = MyUtils.milliToHr(value);
                            }
                            else
                            {
                                wv.pageHolder.mutl.pLog(value);
                                value = cleanDate(value);
                                value = wv.pageHolder.mutl.convertToDateTime(value,dFormat);
                            }
                        }
                        else
                        {
                            value = rec.getString(iField);
                        }
                        if (fName.equals("F_3049")){
                            wv.pageHolder.mutl.pLog(iField+":"+value);
                        }
                        fieldsColl.put(fName, value);
                    }


                    JSONObject iMsg = new JSONObject();
                    String rID = "";
                    // An empty recid sends subSelect as an empty string; otherwise the record's
                    // value under that key is sent.
                    if (params.getString("recid").length()>0) {
                        rID =  rec.getString(params.getString("recid"));
                    }
                    iMsg.put("tableID", "DT_"+params.getString("TargetTable") );
                    iMsg.put("whereStatement",fieldsColl );
                    iMsg.put("subSelect",rID);
                    // add new record by insert
                    wv.runInsert(iMsg.toString());
                }
            }
            catch (Exception e) {
                stat = false;
                msg = "Insert Import Error:"+e.getMessage();
                wv.pageHolder.mutl.pLog(msg);
            }

        }
        JSONObject retValue = new JSONObject();
        try {
            retValue.put("stat",stat);
            retValue.put("msg",msg);
        } catch (Exception e) {
            //nothing
        }
        // Reached on every path, from the background thread, so the page always gets {stat, msg}
        // for an insert request.
        wv.pageHolder.runScript("javascript:pendingCallBack("+retValue.toString() + ")",wv);
    }

    private class RunHTTPPReq extends AsyncTask<Integer, Integer, String> {
        String message;

        @Override
        protected String doInBackground(Integer... ints) {

            // Background requests skip the progress bar; otherwise it is hidden again only after
            // insertImport returns.
            if (!wv.isBGProcess) {
                wv.pageHolder.showHidePbar(true);
            }
            String retValue = wv.pageHolder.mutl.HTTPPostNow(message);

            // Only type 0 in the managereg field is handled; other types are posted but nothing is
            // reported back to the page.
            Integer t =  wv.pageHolder.mutl.getJsonFieldInteger("managereg",message,"type");
            switch(t){
                case 0://insert
                    insertImport(message,retValue);
                    break;
            }
            if (!wv.isBGProcess) {
                wv.pageHolder.showHidePbar(false);
            }

            return null;
        }
    }
}
