package kr.sylemex.btreader_common.activity.speedDial;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Plays the contacts provider: the phone data row N answers name "Name N" and number "010-000N".
 */
public class ContactPickerProvider extends ContentProvider {
    public static Uri phone(int n) {
        return Uri.parse("content://com.android.contacts/data/phones/" + n);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String n = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(projection);
        cursor.addRow(new Object[]{"Name " + n, "010-000" + n});
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
