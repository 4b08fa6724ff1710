/*
 * SQL names and statements DataBaseManager uses: one table with an autoincrement _id and a
 * non-null name holding a recording's path.
 */
package kr.sylemex.btreader_common.activity.voiceMemo;

import android.provider.BaseColumns;

/**
 * DB save를 위한 Class, CreateDB에서는 SQLite문 상수를 가지고 있다.
 */

public class DataBases {
    public static final class CreateDB implements BaseColumns {
        public static final String NAME = "name";
        public static final String ID = "_id";
        public static final String TABLENAME = "voicememo";
        public static final String DATABASE_NAME = "voicememo.db";
        /**
         * Raising this makes DataBaseManager's helper drop and recreate the table, emptying it.
         */
        public static final int DATABASE_VERSION = 1;
        /**
         * Sorting by _id descending lists the latest insertions first.
         */
        public static final String QUERYSELECTALL =
                String.format("SELECT * FROM %s order by %s desc", TABLENAME, ID);
        public static final String CREATE = "create table " + TABLENAME + "("
                + ID + " integer primary key autoincrement, "
                + NAME + " text not null );";
    }
}
