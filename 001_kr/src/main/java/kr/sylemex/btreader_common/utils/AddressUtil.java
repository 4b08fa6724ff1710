/*
 * Looks up contact names and builds caller and message lists from the device's contacts, call log,
 * SMS inbox and stored speed-dial preferences. Name lookup tries the number as given and then its
 * formatted form, and latestSMSMessages falls back on that lookup when an inbox row carries no
 * name. The speed-dial helpers read strings from PreferenceHelper and rebuild each as a
 * ContactBean, and the matching *Name helpers wrap the resulting names in parentheses for display.
 * All methods are static and keep no state between calls.
 */
package kr.sylemex.btreader_common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.speedDial.ContactBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import org.json.JSONArray;

public class AddressUtil {

    /**
     * Two lookups let a contact be found whether the number matches it as raw digits or in the
     * locale-formatted form; the second runs only when the first gives null or an empty name. Both
     * inputs are URI-encoded because they become a path segment of the lookup URI.
     */
    public static String displayName(Context context, String phoneNumber) {
        String name = displayNameByNumber(context, Uri.encode(phoneNumber));
        if (TextUtils.isEmpty(name)) {
            name = displayNameByNumber(context, Uri.encode(PhoneNumberUtils.formatNumber(phoneNumber)));
        }
        return name;
    }

    /**
     * Returns the display name from the first row PhoneLookup gives for the encoded number, or
     * null when nothing matches. Any exception in the query or the read is printed and swallowed,
     * so callers see null instead of a failure.
     */
    private static String displayNameByNumber(Context context, String phoneNumber) {
        String name = null;
        try {
            Uri uriLookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phoneNumber);
            Cursor cursor = context.getContentResolver().query(uriLookup, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * The selected speed-dial contact is stored as one string and rebuilt through the ContactBean
     * string constructor; an empty or unset preference yields null, which directDialContactName
     * turns into an empty string.
     */
    public static ContactBean directDialContact(Context context) {
        String contact = PreferenceHelper.instance(context).speedDialSelectedContact();
        if (TextUtils.isEmpty(contact)) {
            return null;
        }
        return new ContactBean(contact);
    }

    /**
     * Example: a contact whose getName() is Home gives "(Home)"; no selected contact gives "".
     */
    public static String directDialContactName(Context context) {
        String contactName = "";
        ContactBean contact = directDialContact(context);
        if (contact != null) {
            contactName = "(" + contact.getName() + ")";
        }
        return contactName;
    }

    /**
     * The preference holds a JSON array of strings, each rebuilding one ContactBean. Because the
     * catch sits outside the loop, a bad entry partway through keeps the contacts already added
     * and drops it and every later entry.
     */
    public static ArrayList<ContactBean> favoriteCallContacts(Context context) {
        ArrayList<ContactBean> contacts = new ArrayList<ContactBean>();
        String scontacts = PreferenceHelper.instance(context).speedDialSelectedContacts();

        if (!TextUtils.isEmpty(scontacts)) {
            try {
                JSONArray ja = new JSONArray(scontacts);

                for (int i = 0; i < ja.length(); i++) {
                    String str = ja.getString(i);
                    ContactBean contact = new ContactBean(str);
                    contacts.add(contact);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return contacts;
    }

    /**
     * Example: two contacts named A and B give "(A,B)"; an empty list gives "" rather than "()".
     */
    public static String favoriteCallContactsName(Context context) {
        String tmpContactsName = "";
        ArrayList<ContactBean> contacts = favoriteCallContacts(context);
        ArrayList<String> contactsName = new ArrayList<String>();

        for (ContactBean contact : contacts) {
            contactsName.add(contact.getName());
        }

        if (!contactsName.isEmpty()) {
            tmpContactsName = "(" + TextUtils.join(",", contactsName) + ")";
        }
        return tmpContactsName;
    }

    /**
     * Returns up to ten of the newest call-log entries, newest first. Rows without a number are
     * skipped, and a row without a cached name takes the number passed through
     * StringUtil.digitByDigit as its name.
     */
    public static ArrayList<ContactBean> callHistory(Context context) {
        ArrayList<ContactBean> contacts = new ArrayList<ContactBean>();
        String[] projection = new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER};
        String selection = null;
        String[] selectionArgs = null;
        // The ten-row cap is appended to the sortOrder string rather than passed as a separate
        // argument.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs,
                CallLog.Calls.DATE + " DESC" + " limit 10");
        if (cursor.getCount() == 0) {
            cursor.close();
            return contacts;
        }
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            String phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            if (!TextUtils.isEmpty(phoneNumber)) {
                if (TextUtils.isEmpty(name)) {
                    name = StringUtil.digitByDigit(phoneNumber);
                }
                ContactBean contact = new ContactBean(context, null, name, phoneNumber);
                contacts.add(contact);

            }
            cursor.moveToNext();
        }
        cursor.close();
        return contacts;
    }

    /**
     * Reads up to ten of the newest inbox messages but walks the cursor from last to first, so the
     * returned list runs from the oldest to the newest of those ten. Each entry is a string
     * resource with $msg, and $name when a sender name is known, replaced.
     */
    public static ArrayList<String> latestSMSMessages(Context context) {
        ArrayList<String> SMSmessages = new ArrayList<String>();
        Uri uriSMSURI = Uri.parse("content://sms/inbox");
        Cursor cur = context.getContentResolver().query(uriSMSURI, null, null, null, "date desc limit 10");
        if (cur == null) {
            return SMSmessages;
        }
        if (cur.getCount() == 0) {
            cur.close();
            return SMSmessages;
        }
        cur.moveToLast();

        String SMSPerson;
        String SMSbody;
        String SMSContent;
        String SMSPhoneNumber;

        while (!cur.isBeforeFirst()) {

            SMSbody = cur.getString(cur.getColumnIndex("body"));
            SMSPhoneNumber = cur.getString(cur.getColumnIndex("address"));

            // The inbox cursor may not expose a name column; when it is absent, or present but
            // empty, the sender is resolved through displayName on the address.
            if (cur.getColumnIndex("name") == -1) {
                SMSPerson = AddressUtil.displayName(context, SMSPhoneNumber);
            } else {
                SMSPerson = cur.getString(cur.getColumnIndex("name"));
                if (TextUtils.isEmpty(SMSPerson)) {
                    SMSPerson = AddressUtil.displayName(context, SMSPhoneNumber);
                }
            }

            // Example: sender Home with body hi fills msg_read_sms_with_name with $name=Home and
            // $msg=hi; with no name found, msg_read_sms is used and only $msg is replaced.
            if (TextUtils.isEmpty(SMSPerson)) {
                SMSContent = context.getString(R.string.msg_read_sms).replace("$msg", SMSbody);
            } else {
                SMSContent = context.getString(R.string.msg_read_sms_with_name).replace("$name", SMSPerson).replace("$msg", SMSbody);
            }

            SMSmessages.add(SMSContent);

            cur.moveToPrevious();
        }
        cur.close();
        return SMSmessages;
    }
}
