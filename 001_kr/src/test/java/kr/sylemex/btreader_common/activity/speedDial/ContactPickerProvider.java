package kr.sylemex.btreader_common.activity.speedDial;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import kr.sylemex.btreader_common.Hosts;

/**
 * Plays the contacts provider: the phone data row N answers name "Name N" and number "010-000N".
 */
public class ContactPickerProvider extends Hosts.Provider {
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
}
