/*
 * Stores chore completion records in a SQLite table of chore id, due date and completion date,
 * with both dates written as long-date text. Callers open the adapter before any query or change
 * and close it afterwards, and every method works on the handle that open obtains. Rows are
 * matched by chore id together with a due or completion date. The cursor methods return columns in
 * the order chore id, due date, completion date, which ReportActivity reads by index.
 */
package com.solsazo.chorechecklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.solsazo.common.DateTime;

import java.util.ArrayList;

public class ReportDBAdapter {
    private static final String DATABASE_NAME = "choreChecklist.db";
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_TABLE = "report";
    public static final String KEY_CHORE_ID = "choreId";
    public static final String KEY_DUE_DATE = "dueDate";
    public static final String COLUMN_COMPLETION_DATE = "completionDate";

    private final Context context;
    private ReportDBOpenHelper dbHelper;
    /**
     * Null until open is called; close and every query or change use it without a null check, so
     * open must come first.
     */
    private SQLiteDatabase db;

    public ReportDBAdapter(Context context) {
        this.context = context;
        dbHelper = new ReportDBOpenHelper(this.context, DATABASE_NAME,
                null, DATABASE_VERSION);
    }

    public void close () {
        db.close();
    }

    /**
     * Falls back to getReadableDatabase when getWritableDatabase throws SQLiteException; a failure
     * of the fallback reaches the caller.
     */
    public void open() throws SQLiteException {
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }
    /**
     * Returns the new row id, or -1 on error as SQLiteDatabase.insert does. The table declares no
     * key, so inserting the same chore and due date twice stores two rows.
     */
    public long insert(String choreId, DateTime dueDate, DateTime completionDate) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CHORE_ID, choreId);
        contentValues.put(KEY_DUE_DATE, DateTime.format(DateTime.DateTimeFormatType.LongDate, dueDate));
        contentValues.put(COLUMN_COMPLETION_DATE, DateTime.format(DateTime.DateTimeFormatType.LongDate, completionDate));

        return db.insert(DATABASE_TABLE, null, contentValues);
    }

    /**
     * Dates are compared as formatted text, so the argument must format to exactly the stored
     * long-date string to match. Returns true when at least one row was removed.
     */
    public boolean deleteByDueDate(String choreId, DateTime dueDate) {
        String where = KEY_CHORE_ID + "=? and " + KEY_DUE_DATE + "=?";
        String[] whereArgs = new String[]{choreId, DateTime.format(DateTime.DateTimeFormatType.LongDate, dueDate)};

        return db.delete(DATABASE_TABLE, where, whereArgs) > 0;
    }

    public boolean deleteByCompletionDate(String choreId, DateTime completionDate) {
        String where = KEY_CHORE_ID + "=? and " + COLUMN_COMPLETION_DATE + "=?";
        String[] whereArgs = new String[]{choreId, DateTime.format(DateTime.DateTimeFormatType.LongDate, completionDate)};

        return db.delete(DATABASE_TABLE, where, whereArgs) > 0;
    }

    /**
     * Matches the completion date across every chore, not just one.
     */
    public boolean deleteByCompletionDateOnly(DateTime completionDate) {
        String where = COLUMN_COMPLETION_DATE + "=?";
        String[] whereArgs = new String[]{DateTime.format(DateTime.DateTimeFormatType.LongDate, completionDate)};
        return db.delete(DATABASE_TABLE, where, whereArgs) > 0;
    }

    /**
     * Collects the completion dates earlier than dateLimit first and deletes afterwards, so the
     * cursor is closed before any row is removed. Each date removes every row with that exact
     * completion date for any chore, and a repeated date simply matches nothing the second time.
     * Returns true whether or not anything was deleted.
     */
    public boolean deleteCompletionDateOlderThan(DateTime dateLimit) {
        Cursor c = getAllRecordsCursor();
        ArrayList<DateTime> dates = new ArrayList<DateTime>();
        if (c != null) {
            while (c.moveToNext()) {
                DateTime completedDate = DateTime.parse(DateTime.DateTimeFormatType.LongDate, c.getString(2));
                if (completedDate.before(dateLimit, true))
                    dates.add(completedDate);
            }
            c.close();
        }

        if (dates != null && dates.size() > 0) {
            for (DateTime cd : dates) {
                deleteByCompletionDateOnly(cd);
            }
        }

        return true;
    }

    /**
     * A null where clause deletes every row, and the return value is the number removed.
     */
    public int deleteAll() {
        return db.delete(DATABASE_TABLE, null, null);
    }

    /**
     * Sets the completion date on the rows for one chore and due date; returns true when at least
     * one row changed.
     */
    public boolean update(String choreId, DateTime dueDate, DateTime completionDate) {
        String where = KEY_CHORE_ID + "=? and " + KEY_DUE_DATE + "=?";
        String[] whereArgs = new String[]{choreId, DateTime.format(DateTime.DateTimeFormatType.LongDate, dueDate)};

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_COMPLETION_DATE, DateTime.format(DateTime.DateTimeFormatType.LongDate, completionDate));

        return db.update(DATABASE_TABLE, contentValues, where, whereArgs) > 0;
    }

    public Cursor getAllRecordsCursor() {
        return db.query(DATABASE_TABLE, new String[]{
                KEY_CHORE_ID, KEY_DUE_DATE, COLUMN_COMPLETION_DATE}, null, null, null, null, null);
    }

    /**
     * Distinct rows grouped by due date, so a chore yields one row per due date even if duplicates
     * were inserted.
     */
    public Cursor setCursorToRecord(String choreId) throws SQLException {
        return db.query(true, DATABASE_TABLE, new String[]{
                KEY_CHORE_ID, KEY_DUE_DATE, COLUMN_COMPLETION_DATE}, KEY_CHORE_ID + "=?", new String[]{choreId}, KEY_DUE_DATE, null, null, null);
    }

    /**
     * Returns the distinct rows for one chore and due date, matching the date as long-date text.
     */
    public Cursor setCursorToRecord(String choreId, DateTime dueDate) throws SQLException {
        return db.query(true, DATABASE_TABLE, new String[]{
                KEY_CHORE_ID, KEY_DUE_DATE, COLUMN_COMPLETION_DATE}, KEY_CHORE_ID + "=? and " + KEY_DUE_DATE + "=?",
                new String[]{choreId, DateTime.format(DateTime.DateTimeFormatType.LongDate, dueDate)}, null, null, null, null);
    }

    private static class ReportDBOpenHelper extends SQLiteOpenHelper {
        /**
         * Only chore id and due date are required, so completion date may be null; no primary key
         * or index is declared.
         */
        private static final String DATABASE_CREATE =
                "create table " + DATABASE_TABLE +  " (" +
                        KEY_CHORE_ID + " text not null, " +
                        KEY_DUE_DATE + " text not null, " +
                        COLUMN_COMPLETION_DATE + " text" +
                        ");";

        public ReportDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }
}
