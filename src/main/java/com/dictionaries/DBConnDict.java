/*
 * Keeps one read-write SQLite connection per file path behind synchronized methods, so threads
 * share a single handle per file. A path is reopened only when its entry is missing or already
 * closed. Closing removes the entry first, so the next add opens a fresh one.
 */
package com.dictionaries;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/** The open connections to the .makeapp files, one per path. */
public class DBConnDict {
    private HashMap<String, SQLiteDatabase> conns = new HashMap<String, SQLiteDatabase>();

    public synchronized void addToDict(String path, String key) {
        SQLiteDatabase db = conns.get(path);
        if (db == null || !db.isOpen()) {
            conns.put(path, SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE));
        }
    }

    /**
     * Answers null for a path never added or already closed; callers cast the result to
     * SQLiteDatabase.
     */
    public synchronized Object getFromDict(String path) {
        return conns.get(path);
    }

    public synchronized void closeConnection(String path) {
        SQLiteDatabase db = conns.remove(path);
        if (db != null) db.close();
    }
}
