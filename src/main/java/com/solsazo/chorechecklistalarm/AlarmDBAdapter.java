package com.solsazo.chorechecklistalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Stores the id of each scheduled alarm with the intent URI used to schedule it, so the alarm can
 * be cancelled later.
 */
public class AlarmDBAdapter {
    public static final String KEY_ID = "_id";
    public static final String KEY_ALARM_ID = "alarmId";
    public static final String KEY_ALARM_URI = "alarmUri";

    //declare an instance of the open helper called dbHelper
    private AlarmDBOpenHelper dbHelper;

    //declare an instance of SQLiteDatabase called db
    private SQLiteDatabase db;

    //declare a constant for context
    private final Context context;

    //declare constants for db name and version
    private static final String DATABASE_NAME = "alarmList.db";
    /**
     * Raising this version drops every stored alarm in onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    //declare a constant for the table name
    private static final String DATABASE_TABLE = "alarms";

    //create the constructor given a context
    public AlarmDBAdapter(Context context) {
        //instantiate its local context using the
        //context passed in to the constructor
        this.context = context;

        //instantiate the SQLiteOpenHelper
        dbHelper = new AlarmDBOpenHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //create a close() method
    public void close() {
        //just call close on our SQLiteDatabase instance called db
        db.close();
    }

    //create an open() method which will return void and throw a SQLiteException
    public void open() throws SQLiteException {
        //open a database that will be used for
        //reading and writing
        try {
            //call getWritableDatabase() to open a
            //database that can be written to
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException ex) {
            //if unable to open a database that is writable
            //open one that is read only
            db = dbHelper.getReadableDatabase();
        }
    }

    //create a method to insert a new alarm into the database, passing in an alarm item
    //and returning a long, which will equal -1 if the insert fails
    public long insertAlarm(AlarmItem _item) {
        //instantiate a ContentValues object
        //which allows you to define a map of
        //column keys with their new values
        ContentValues newAlarmValues = new ContentValues();

        //assign values for each alarm column
        //using the alarm's respective attributes
        newAlarmValues.put(KEY_ALARM_ID,_item.getAlarmId());
        // The URI column is not null, so a null URI makes insert return -1. Nothing checks for an
        // existing row, so the same alarm id can be stored more than once.
        newAlarmValues.put(KEY_ALARM_URI,_item.getAlarmUri());

        //insert the new row into the database and return
        //the row id to the calling context
        //this method returns -1 if the insert operation fails
        return db.insert(DATABASE_TABLE, null, newAlarmValues);
    }

    /**
     * Returns the first row whose alarmId matches, or null when there is none.
     */
    public AlarmItem getAlarm(int alarmId) {	     
        //assign values for the query values 
    	String[] selectColumns = new String[] { KEY_ID, KEY_ALARM_ID, KEY_ALARM_URI };
    	// The quoted value is compared against the integer column. The other methods build their
    	// where clauses unquoted.
    	String selectWhere = KEY_ALARM_ID+"='"+alarmId+"'";
    	String selectOrderBy = null;
    	String selectHaving = null;
    	String selectGroupBy = null;
        //use the query method to perform a database query
    	Cursor cursor = db.query(DATABASE_TABLE, selectColumns, 
    		selectWhere, null, selectGroupBy, selectHaving, selectOrderBy);
        //check to see if a record was found
        if (cursor.moveToNext()) {
            // The row's _id is not kept in the returned item.
            AlarmItem item = new AlarmItem(
            		cursor.getInt(cursor.getColumnIndex(KEY_ALARM_ID)), 
            		cursor.getString(cursor.getColumnIndex(KEY_ALARM_URI))
            );
            cursor.close();
            return item;
        } else {
            cursor.close();
            return null;
        }
    }

    //create a method to remove a specific alarm from the database, passing in its alarm id
    //and returning a boolean
    public boolean removeAlarm(int alarmId) {
        //to remove a record from the database, call the delete method
        //and pass in specific conditions for which rows should be deleted
        return db.delete(DATABASE_TABLE, KEY_ALARM_ID + "=" + alarmId , null) > 0;
    }

    /**
     * Returns the number of rows deleted. It is 0 when the table is empty.
     */
    public int removeAllAlarms() {
        //to remove all records from the database, call the delete method
        //and pass in null values for each of the parameters
        return db.delete(DATABASE_TABLE, null, null);
    }

    /**
     * rowIndex is the _id row key, not the alarm id that removeAlarm and getAlarm use.
     */
    public boolean updateAlarm(long rowIndex, AlarmItem _item) {
        //instantiate a ContentValues object
        //which allows you to define a map of
        //column keys with their new values
        ContentValues updateAlarmValues = new ContentValues();

        //assign values for each alarm column
        //using the alarm's respective attributes
        updateAlarmValues.put(KEY_ALARM_ID,_item.getAlarmId());
        updateAlarmValues.put(KEY_ALARM_URI,_item.getAlarmUri());

        //use the update method and pass in the row id and
        //the new values for the columns
        return db.update(DATABASE_TABLE, updateAlarmValues, KEY_ID + "=" + rowIndex, null) > 0;
    }

    public Cursor getAllAlarmsCursor() {
        //assign values for the query values
        String[] queryColumns = new String[] { KEY_ID, KEY_ALARM_ID, KEY_ALARM_URI };
        String queryWhere = null;
        String queryOrderBy = null;
        String groupBy = null;
        String having = null;
        //use the query method to perform a database query
        //which will return a Cursor object
        return db.query(DATABASE_TABLE, queryColumns, queryWhere, null, groupBy, having, queryOrderBy);
    }

    /**
     * Throws SQLException when no row has this _id. On success the cursor is already on its first
     * row, and the caller owns and must close it.
     */
    public Cursor setCursorToAlarm(long specifiedIndex) throws SQLException {
        //assign values for the query values
        String[] queryColumns = new String[] { KEY_ID, KEY_ALARM_ID, KEY_ALARM_URI };
        String queryWhere = KEY_ID + "=" + specifiedIndex;
        boolean distinct = true;
        String groupBy = null;
        String having = null;
        String queryOrderBy = null;

        //use the query method to perform a database query
        //which will return a Cursor object
        Cursor result = db.query(distinct, DATABASE_TABLE, queryColumns, queryWhere, null, groupBy, having, queryOrderBy, null);

        //if the query returned no results or could not move the cursor
        if((result.getCount() == 0) || !result.moveToFirst()) {
            //close the cursor and throw a SQLException
            result.close();
            throw new SQLException("No to do items found for row: " + specifiedIndex);
        }

        //return the result Cursor
        return result;
    }

    //open helper that creates and upgrades the alarms table
    private static class AlarmDBOpenHelper extends SQLiteOpenHelper {
        //declare a constant String variable called DATABASE_CREATE
        //which will contain the SQL query that will create the database
        private static final String DATABASE_CREATE =
                "create table " + DATABASE_TABLE + " (" +
                        KEY_ID + " integer primary key autoincrement, " +
                        KEY_ALARM_ID + " int not null, " +
                        KEY_ALARM_URI + " text not null);";

        public AlarmDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            //using super, call the superclass constructor for SQLiteOpenHelper
            //and pass in the context, name, factory, and version
            //as parameters to create the database
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            //when creating the database, call execSQL on the SQLiteDatabase,
            //passing in our DATABASE_CREATE query
            db.execSQL(DATABASE_CREATE);
            }

        /**
         * Any version change drops the table. Alarms already handed to AlarmManager stay
         * scheduled, but stopAlarm(int) can no longer find them to cancel.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                //log a warning method that the database is being upgraded
                Log.w("AlarmDBAdapter", "Upgrading from version " + oldVersion + " to " +
                newVersion + ", which will destroy all old data");

                //drop the old table
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);

                //recreate the alarms table
                onCreate(db);
        }
    }
}
