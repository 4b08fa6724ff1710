/*
 * Stores voice memo file paths in one SQLite table. open() builds the helper and puts the writable
 * database in static sDB, which every instance shares, so open must run before any other method.
 * insertColumn adds a path and broadcasts an update action. updataColumn and deleteColumn change
 * rows matched by exact path and send no broadcast. The helper creates the table from
 * DataBases.CreateDB and, on a version change, drops and recreates it.
 */
package kr.sylemex.btreader_common.activity.voiceMemo;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DB 관리를 위한 Class
 */

public class DataBaseManager {
    public static final String INTENT_VOICE_MEMO_DB_UPDATE = "com.lge.tone_n_talk.db.update";
    public static final String INTENT_VOICE_MEMO_TIMER_UPDATE = "com.lge.tone_n_talk.timer.update";
    public static final String EXTRA_IS_SECONDS = "seconds";

    private DataBaseHelper mDBHelper;
    private Context mContext;
    /**
     * Static: a later open on any instance replaces it, and close on any instance closes it for
     * all.
     */
    public static SQLiteDatabase sDB;

    /**
     * Constructor
     *
     * @param context The application context.
     */
    public DataBaseManager(Context context) {
        this.mContext = context;
    }

    public DataBaseManager open() throws SQLException {
        mDBHelper = new DataBaseHelper(mContext, DataBases.CreateDB.DATABASE_NAME, null, DataBases.CreateDB.DATABASE_VERSION);
        // getWritableDatabase runs the helper's onCreate the first time the database file is
        // created.
        sDB = mDBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        sDB.close();
    }

    public void insertColumn(String name) {
        ContentValues values = new ContentValues();
        values.put(DataBases.CreateDB.NAME, name);
        sDB.insert(DataBases.CreateDB.TABLENAME, null, values);
        // Lets receivers refresh after a new recording is listed.
        Intent record_intent = new Intent(INTENT_VOICE_MEMO_DB_UPDATE);
        mContext.sendBroadcast(record_intent);
    }

    public void updataColumn(String srcFilePath, String dstFilePath) {
        ContentValues values = new ContentValues();
        values.put(DataBases.CreateDB.NAME, dstFilePath);
        // Every row whose name equals the source path gets the new path, bound as an argument
        // rather than pasted into the SQL.
        sDB.update(DataBases.CreateDB.TABLENAME, values, DataBases.CreateDB.NAME + "=?", new String[]{srcFilePath});
    }

    public void deleteColumn(String name) {
        sDB.delete(DataBases.CreateDB.TABLENAME, DataBases.CreateDB.NAME + "=?", new String[]{name});
    }

    public Cursor getAllColumns() {
        // Newest rows come first; the caller owns the cursor and has to close it.
        Cursor cursor = sDB.rawQuery(DataBases.CreateDB.QUERYSELECTALL, null);
        return cursor;
    }

    public long getCount() {
        // With no selection, every row is counted.
        long count = DatabaseUtils.queryNumEntries(sDB, DataBases.CreateDB.TABLENAME, null, null);
        return count;
    }

    private class DataBaseHelper extends SQLiteOpenHelper {
        public DataBaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DataBases.CreateDB.CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every stored path is lost on upgrade; files on storage are not touched.
            db.execSQL("DROP TABLE IF EXISTS " + DataBases.CreateDB.TABLENAME);
            onCreate(db);
        }
    }
}
