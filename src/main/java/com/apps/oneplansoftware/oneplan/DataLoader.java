package com.apps.oneplansoftware.oneplan;

import android.content.Context;

/**
 * Opens and closes the app's local database (DatabaseHelper) around a screen's life.
 */
public class DataLoader {

    private DatabaseHelper dbHelper;

    public DataLoader(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() {
        dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
}
