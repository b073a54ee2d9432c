package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper class for creating local db
 */
class LogDatabaseHelper extends SQLiteOpenHelper {

    //constants, can't change when it is in use
    private static final String TABLE_NAME = "weblog";
    private static final String DB_NAME = "ssweblog.db";
    /**
     * Raising this runs onUpgrade, which drops the table and loses any unsent logs.
     */
    private static final int DB_VERSION = 1;
    /**
     * Rows have no explicit key; queries rely on SQLite's implicit _rowid_ for order and batch
     * ranges.
     */
    private static final String FORMAT_QUERY = "CREATE TABLE %s ( _status TEXT, _data TEXT );";

    /**
     * Get Table name of SQLite db.
     *
     * @return table name of SQLite db
     */
    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Contructor for LogDatabaseHelper.
     *
     * @param context context for super class
     */
    public LogDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /*
     * methods inherited from SQLiteOpenHelper
     *
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = String.format(FORMAT_QUERY, TABLE_NAME);
        db.execSQL(query);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //drop table and make table all over again
        String query = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(query);
        onCreate(db);
    }

}
