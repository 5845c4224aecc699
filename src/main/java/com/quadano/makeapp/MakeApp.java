package com.quadano.makeapp;

import android.app.Application;

import com.dictionaries.DBConnDict;

/** The application: what every activity of the runtime shares. */
public class MakeApp extends Application {
    public String parPath = new MyUtils().parPath;
    /**
     * One connection cache and one background-process list, shared by every activity.
     */
    public DBConnDict dbConnDict = new DBConnDict();
    public int coreVersion = 0;
    public BackProcess bpE = new BackProcess();
}
