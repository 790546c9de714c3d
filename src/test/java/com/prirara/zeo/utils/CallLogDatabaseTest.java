/*
 * Writes two call rows straight into the contacts_log table, then reads them back with a raw query
 * ordered by _id descending and checks their columns. It then clears contacts_log,
 * master_contacts_log and child_contacts_log and counts each to zero. Rows written through one
 * ContactsDatabase are read through another, so the test covers what reaches storage rather than
 * one object's state.
 */
package com.prirara.zeo.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.prirara.zeo.db.ContactsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call log store as the call screen writes it and the call history reads and clears it. */
@RunWith(RobolectricTestRunner.class)
public class CallLogDatabaseTest {

    private static void logCall(String number, String name, long time, String duration) {
        // as CallLandingActivity.onDestroy logs a finished call
        ContactsDatabase db = new ContactsDatabase(RuntimeEnvironment.getApplication());
        // Columns are named as the read query and the assertions below expect them.
        ContentValues values = new ContentValues();
        values.put("contact_id", number);
        values.put("flag", "1");
        // noOfTimes is 1, so the read query's noOfTimes='1' filter includes the row.
        values.put("noOfTimes", Integer.valueOf(1));
        values.put("contactName", name);
        values.put("lastCalledTime", Long.valueOf(time));
        values.put("totalTime", duration);
        // The database is opened before the insert through sqlDb, and closed through dbHelper
        // afterwards.
        db.open();
        db.sqlDb.insert("contacts_log", null, values);
        db.dbHelper.close();
    }

    @Test
    public void loggedCallsReadBackNewestFirstAndClearAllEmptiesTheLog() {
        logCall("5551001", "Unknown", 1000L, "00:07");
        logCall("5551002", "Ann", 2000L, "01:30");

        ContactsDatabase db = new ContactsDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // Ordering by _id descending returns the later insert first, so Ann's 2000L row comes
        // before the 1000L one.
        Cursor cursor = db.rawQuery("select * from contacts_log where noOfTimes='1' ORDER BY _id DESC");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("5551002", cursor.getString(cursor.getColumnIndex("contact_id")));
        assertEquals("Ann", cursor.getString(cursor.getColumnIndex("contactName")));
        assertEquals("01:30", cursor.getString(cursor.getColumnIndex("totalTime")));
        assertEquals(2000L, cursor.getLong(cursor.getColumnIndex("lastCalledTime")));
        cursor.moveToNext();
        assertEquals("5551001", cursor.getString(cursor.getColumnIndex("contact_id")));
        cursor.close();

        db.clearTable("contacts_log");
        db.clearTable("master_contacts_log");
        db.clearTable("child_contacts_log");
        // Counting every table after clearing shows all three are empty, including the two no row
        // was written to here.
        for (String table : new String[]{"contacts_log", "master_contacts_log", "child_contacts_log"}) {
            Cursor count = db.rawQuery("select count(*) from " + table);
            count.moveToFirst();
            assertEquals(table, 0, count.getInt(0));
            count.close();
        }
        db.sqlDb.close();
    }
}
