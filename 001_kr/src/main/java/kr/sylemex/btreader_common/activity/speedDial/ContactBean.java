package kr.sylemex.btreader_common.activity.speedDial;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 단축 다이얼 연락처 (이름, 전화번호)
 * toString() 의 문자열로 preference 에 저장되고, ContactBean(String) 으로 다시 만들어진다.
 */
public class ContactBean {
    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE_NUMBER = "phone_number";

    private String mName;
    private String mPhoneNumber;

    /**
     * Rebuilds a contact from the string that toString() gives; anything else throws
     * IllegalArgumentException.
     */
    public ContactBean(String contact) {
        try {
            JSONObject jo = new JSONObject(contact);
            mName = jo.getString(KEY_NAME);
            mPhoneNumber = jo.getString(KEY_PHONE_NUMBER);
        } catch (JSONException e) {
            throw new IllegalArgumentException(contact, e);
        }
    }

    /**
     * With a phone data Uri (the contact picker's result) the name and number are read from the
     * contacts provider; without it the given name and number are kept.
     */
    public ContactBean(Context context, Uri phoneUri, String name, String phoneNumber) {
        mName = name;
        mPhoneNumber = phoneNumber;

        if (phoneUri != null) {
            Cursor cursor = context.getContentResolver().query(phoneUri,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mName = cursor.getString(0);
                    mPhoneNumber = cursor.getString(1);
                }
                cursor.close();
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(KEY_NAME, mName);
            jo.put(KEY_PHONE_NUMBER, mPhoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
}
