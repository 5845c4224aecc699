package com.quadano.makeapp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The background processes of the open apps, as ParTB.refreshBP reads them from DT_1035
 * (parname, rec_id, type, param, formid). Each runs as a hidden form of its app.
 */
public class BackProcess {
    /** DT_1035 F_145 of an entry that runs when its table (F_150) is written. */
    public static final int DATA_TRIGGER = 1;

    public PageHolder pageHolder;
    public JSONArray BPCollection = new JSONArray();

    /** Runs the data triggers of parName whose table is tableID ("DT_3002" or "3002"). */
    public void execBPData(String parName, String tableID) {
        // Both sides lose the DT_ prefix, so a trigger whose param is "DT_3002" fires for "3002"
        // and the reverse.
        String table = tableID.replace("DT_", "").trim();
        for (int i = 0; i < BPCollection.length(); i++) {
            JSONObject j = BPCollection.optJSONObject(i);
            if (j.optString("parname").equals(parName) && j.optInt("type") == DATA_TRIGGER
                    && j.optString("param").replace("DT_", "").trim().equals(table)) {
                // Data triggers always open their form on record 1.
                runBP(parName, j.optString("formid"), "1");
            }
        }
    }

    /** Runs the action page that a runactionpage message names (formID, recID). */
    public void manualExec(String message, String parName) {
        String formID = pageHolder.mutl.getJsonFieldString("manualExec", message, "formID");
        // recID falls back to "1" when the message carries none.
        String recID = pageHolder.mutl.inJsonString("manualExec", message, "recID")
                ? pageHolder.mutl.getJsonFieldString("manualExec", message, "recID") : "1";
        runBP(parName, formID, recID);
    }

    private void runBP(String parName, String formID, String recID) {
        // The trailing true opens the form as a hidden background process of parName.
        pageHolder.newForm(parName, formID, recID, "", "", "", "", "", true);
    }
}
