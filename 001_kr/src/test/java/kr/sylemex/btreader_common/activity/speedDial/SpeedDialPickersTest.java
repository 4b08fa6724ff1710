/*
 * Tests the two speed dial screens, direct dial and favourites, with ContactPickerProvider serving
 * the contacts authority. The pick helper plays both the user and the system contact picker. It
 * selects the add menu item, checks that a pick intent was started for a result, and answers with
 * a phone data URI; the row number in that URI decides the name and number read back. Results are
 * checked both in the contacts stored through AddressUtil and on screen.
 */
package kr.sylemex.btreader_common.activity.speedDial;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.utils.AddressUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialPickersTest {

    @Before
    public void setUp() {
        // Registered before each test, so the activity's query on the returned URI reaches
        // ContactPickerProvider, which answers row n with Name n and 010-000n.
        Robolectric.setupContentProvider(ContactPickerProvider.class, "com.android.contacts");
    }

    /** Taps the menu item, answers the contact picker it opens with phone row n. */
    private static void pick(Activity activity, int n) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact));
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // This RESULT_OK with the data URI is what the screen receives from the picker. For
        // example, row 1 gives Name 1 and 010-0001.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ContactPickerProvider.phone(n)));
    }

    @Test
    public void directDialStoresThePickedContactAndRemovesIt() {
        DirectCallActivity activity = Robolectric.setupActivity(DirectCallActivity.class);
        pick(activity, 1);

        assertEquals("Name 1", AddressUtil.directDialContact(activity).getName());
        assertEquals("010-0001", AddressUtil.directDialContact(activity).getPhoneNumber());
        assertEquals("Name 1", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());

        // On this screen, deleting needs no selection or confirmation.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_contact));
        assertNull(AddressUtil.directDialContact(activity));
        // With no stored contact, the empty layout is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void favouritesAddRefuseADuplicateAndDeleteTheSelected() {
        FavoriteCallActivity activity = Robolectric.setupActivity(FavoriteCallActivity.class);
        pick(activity, 1);
        pick(activity, 2);
        // Picking row 2 a second time is refused with a toast, so only two contacts are stored.
        pick(activity, 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.more_desc_favorite_contact_already_exit),
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, AddressUtil.favoriteCallContacts(activity).size());

        // Here the first delete tap only lets items be marked; the second tap, after marking, asks
        // for confirmation.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_contact));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // A ListView has no child views until layout; populateItems creates them so getChildAt(0)
        // is not null.
        shadowOf(list).populateItems();
        // Marks the first item, Name 1.
        list.getChildAt(0).findViewById(R.id.favorite_item_multi_layout).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_contact));
        // Lets the confirmation dialog show before it is read.
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();

        ArrayList<ContactBean> left = AddressUtil.favoriteCallContacts(activity);
        assertEquals(1, left.size());
        // Name 1 was removed and Name 2 stays.
        assertEquals("Name 2", left.get(0).getName());
    }
}
