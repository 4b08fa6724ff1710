/*
 * Stores speed-dial contacts as a JSON array of strings with a broken third entry. It then checks
 * that AddressUtil reads favourites only up to that entry and joins their names.
 */
package kr.sylemex.btreader_common.utils;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import kr.sylemex.btreader_common.activity.speedDial.ContactBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddressUtilTest {

    @Test
    public void favouritesKeepTheContactsBeforeABrokenEntry() {
        Context context = RuntimeEnvironment.getApplication();
        // Each entry is a ContactBean's string form, while "not a contact" cannot be read back as
        // one.
        JSONArray stored = new JSONArray()
                .put(new ContactBean(context, null, "Kim", "010-1234").toString())
                .put(new ContactBean(context, null, "Lee", "010-5678").toString())
                .put("not a contact")
                .put(new ContactBean(context, null, "Park", "010-9999").toString());
        PreferenceHelper.instance(context).putSpeedDialSelectedContacts(stored.toString());

        ArrayList<ContactBean> contacts = AddressUtil.favoriteCallContacts(context);

        // The first two are kept; the fourth, after the broken entry, is dropped.
        assertEquals(2, contacts.size());
        assertEquals("Lee", contacts.get(1).getName());
        assertEquals("010-5678", contacts.get(1).getPhoneNumber());
        // Names are joined with commas inside parentheses, in stored order.
        assertEquals("(Kim,Lee)", AddressUtil.favoriteCallContactsName(context));
    }
}
