/*
 * Opens the app's local SQLite database at schema version 3 and defines its two tables, company
 * and rota. The platform calls onCreate once when the database file is new, and calls onUpgrade
 * when the stored version is lower than 3.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Raising this version number above 3 makes the platform run onUpgrade on devices that
        // already hold the database.
        super(context, "live_carehub.db", null, 3);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE company (ID INTEGER PRIMARY KEY AUTOINCREMENT, idcompany INTEGER, companyShortVV INTEGER, companyShortVS INTEGER, companyForceNote INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE rota (ID INTEGER PRIMARY KEY AUTOINCREMENT, idrota INTEGER, rotaDate DATE, rotaSTime TEXT, rotaETime TEXT, rotaATime TEXT, rotaDTime TEXT, rotaKeySafe TEXT, rotaTagID TEXT, rotaLink INTEGER, rotaName TEXT, idclient INTEGER, idstaff INTEGER, idstaff2 INTEGER, rotaStatus INTEGER, rotaLat TEXT, rotaLng TEXT, rotaMedSigned TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // No data survives an upgrade: both tables are dropped before onCreate recreates them
        // empty, so every stored company and rota row is lost.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS company");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS rota");
        onCreate(sqLiteDatabase);
    }
}
