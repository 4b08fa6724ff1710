/*
 * Checks the permission request screen. It asks only for those core permissions that are not yet
 * held, and it finishes with RESULT_OK once all of them are granted, either after the user allows
 * them or right in onCreate when none are missing.
 */
package kr.sylemex.btreader_common.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import kr.sylemex.btreader_common.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionsActivityTest {

    @Test
    public void asksForTheMissingCorePermissionsAndReturnsOkOnceTheyAreHeld() {
        RequestPermissionsActivity activity = Robolectric.buildActivity(RequestPermissionsActivity.class).setup().get();
        // The two SMS permissions are granted before the click, so they must be left out of the
        // request; while some are still missing, the button reads Allow.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        assertEquals("Allow", ((TextView) activity.findViewById(R.id.p2p_permisssion_btn_text)).getText().toString());

        activity.findViewById(R.id.p2p_permisssion_btn).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        List<String> asked = Arrays.asList(request.requestedPermissions);
        // Six permissions are left to ask for, so changing the core set or the grants above
        // changes this count.
        assertEquals(6, asked.size());
        assertFalse(asked.contains(Manifest.permission.RECEIVE_SMS));
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
        // The activity stays open while the request is pending.
        assertFalse(activity.isFinishing());

        // the user allows them all
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // new int[n] is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so the result
        // reports every requested permission as allowed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[asked.size()]);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnsOkAtOnceWhenThePermissionsAreAlreadyHeld() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so nothing is missing when the activity
        // is created.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        // finished from onCreate, the activity is never resumed
        RequestPermissionsActivity activity = Robolectric.buildActivity(RequestPermissionsActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
