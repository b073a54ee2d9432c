/*
 * Opens the version-2 database file, which holds one event table with three text columns: event
 * id, data and time.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class EventDbHelper extends SQLiteOpenHelper {

    public static String getTableName() {
        return "event";
    }

    public EventDbHelper(Context context) {
        super(context, "sspatcher.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE %s ( _event_Id TEXT, _data TEXT, _attime TEXT );", getTableName()));
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Any version change drops the table and recreates it empty, so stored events are discarded
     * rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        onCreate(db);
    }
}
