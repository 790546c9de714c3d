package com.prirara.zeo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The call log store: contacts_log holds one row per call; master_contacts_log and
 * child_contacts_log have the same columns.
 */
public final class ContactsDatabase {

    static final String columns = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, flag INTEGER,"
            + " noOfTimes INTEGER, contactName TEXT, lastCalledTime INTEGER, totalTime TEXT)";
    public final SQLiteOpenHelper dbHelper;
    public SQLiteDatabase sqlDb;
    public String query;

    public ContactsDatabase(Context context) {
        dbHelper = new SQLiteOpenHelper(context, "contacts_db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts_log " + columns);
                db.execSQL("CREATE TABLE master_contacts_log " + columns);
                db.execSQL("CREATE TABLE child_contacts_log " + columns);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        sqlDb = dbHelper.getWritableDatabase();
    }

    public Cursor rawQuery(String query) {
        return sqlDb.rawQuery(query, null);
    }

    public void clearTable(String table) {
        sqlDb.delete(table, null, null);
    }
}
