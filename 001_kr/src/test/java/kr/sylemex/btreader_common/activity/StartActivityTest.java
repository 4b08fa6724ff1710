/*
 * Steps StartActivity through its start-up stages under Robolectric: asking for missing
 * permissions, removing the other app variant, installing the bundled speech engine from the
 * assets, sending the user to the store for the system speech engine, making it the default, and
 * opening MainActivity. setUp grants every manifest permission, mounts external storage and runs
 * AsyncTasks inline, so each test takes away only the piece it studies. The stages wait on
 * activity results, a package broadcast and the TextToSpeech init callback. The tests answer each
 * of these in turn and idle the main looper between them.
 */
package kr.sylemex.btreader_common.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import static android.os.Looper.getMainLooper;
import static kr.sylemex.btreader_common.Hosts.app;
import static kr.sylemex.btreader_common.Hosts.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Package of the system speech engine that the start-up sends the user to the store for, and
     * later saves as the default.
     */
    private static final String GOOGLE_TTS = "com.google.android.tts";

    /**
     * Shadow package manager, used to install and delete packages so the start-up finds them
     * present or missing.
     */
    private ShadowPackageManager mPackages;
    /** The main screen's intent that the stages end with (AppStart opens it). */
    Intent mMainScreen;

    @Before
    public void setUp() throws Exception {
        // the host: the permissions the app asks for, mounted storage, the copy task's thread
        shadowOf(app()).grantPermissions(app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Running AsyncTask work inline on the calling thread makes the asset copy finish at once,
        // so the install intent is already started when the test looks for it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mPackages = shadowOf(app().getPackageManager());
    }

    @Test
    public void stagesRunAndOpenTheMainScreen() throws Exception {
        // Having this package installed is what brings up the reinstall notice; the SMS provider
        // supplies the message that is queued at the end.
        mPackages.installPackage(packageInfo("com.lge.tone_n_talk"));
        Robolectric.setupContentProvider(SmsInbox.class, "sms");

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Advancing the looper by a second lets the posted stages run up to the first one that
        // waits for the user.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the other variant is noticed, and removed after OK
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(activity.getString(R.string.reinstall_notice),
                ((TextView) notice.getDialog().findViewById(R.id.txt_message)).getText().toString());
        notice.getDialog().findViewById(R.id.btn_ok).performClick();
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        // OK starts an uninstall for that package; deleting it from the package manager before
        // RESULT_OK is delivered lets the next stage find it gone.
        assertEquals(Uri.parse("package:com.lge.tone_n_talk"), uninstall.intent.getData());
        mPackages.deletePackage("com.lge.tone_n_talk");
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        idle();

        // the engine's package is copied out of the assets; the installer installs it
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        // The install intent points at the APK copied out of the assets; parsing that file shows
        // the new engine's package name, and installing it lets the RESULT_OK that follows count
        // as a success.
        PackageInfo engine = app().getPackageManager().getPackageArchiveInfo(install.intent.getData().getPath(), 0);
        assertEquals(activity.getString(R.string.mtalk_tts_package_name_new), engine.packageName);
        mPackages.installPackage(engine);
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);

        // Google's TTS is missing: the store opens, then installs it
        assertEquals(Uri.parse("market://details?id=" + GOOGLE_TTS), shadowOf(activity).getNextStartedActivity().getData());
        ComponentName googleTts = new ComponentName(GOOGLE_TTS, GOOGLE_TTS + ".TtsService");
        mPackages.addServiceIfNotPresent(googleTts);
        IntentFilter ttsService = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        ttsService.addCategory(Intent.CATEGORY_DEFAULT);
        mPackages.addIntentFilterForService(googleTts, ttsService);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GOOGLE_TTS)));
        idle();

        // the system TTS comes up: its first engine becomes the default
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        PreferenceHelper preferences = PreferenceHelper.instance(app());
        assertEquals(GOOGLE_TTS, preferences.systemTTSPackageName());
        assertEquals("New message: See you at six", preferences.popLastTTSMsg());
        mMainScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mMainScreen.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingCorePermissionIsAskedForFirstAndItsOkResumesTheStages() {
        // Denying one core permission makes the start-up launch RequestPermissionsActivity first,
        // and the null check below shows that no other stage starts alongside it.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RequestPermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // RESULT_OK resumes the stages, and the engine install comes next.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void noStoreAndAFailingSpeechEngineDoNotHoldTheStart() throws Exception {
        PackageInfo engine = packageInfo(app().getString(R.string.mtalk_tts_package_name_new));
        // Version 1 matches the bundled engine, so no install is started; with
        // checkActivities(true), starting the market link finds no activity to answer it.
        engine.versionCode = 1; // as current as the bundled one
        mPackages.installPackage(engine);
        shadowOf(app()).checkActivities(true); // no store answers the market link
        Robolectric.setupContentProvider(SmsInbox.class, "sms");

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The engine init reports ERROR, and the start must still go on to MainActivity.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOlderEngineIsUpdatedOnALaterRun() {
        // Calling isFirstRun before the start is what makes the start that follows count as a
        // later run.
        PreferenceHelper.instance(app()).isFirstRun();
        // versionCode left at 0 is older than the bundled version 1, so an install intent is
        // expected.
        mPackages.installPackage(packageInfo(app().getString(R.string.mtalk_tts_package_name_new))); // version 0

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** The SMS provider: one message in the inbox. */
    public static class SmsInbox extends Hosts.Provider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same one-row cursor with address and body columns, whatever
            // uri, projection or selection it asks for; the body is the text expected in the last
            // queued message.
            MatrixCursor inbox = new MatrixCursor(new String[]{"address", "body"});
            inbox.addRow(new Object[]{"010-1234", "See you at six"});
            return inbox;
        }
    }

    /**
     * Builds a bare PackageInfo carrying only the package name; versionCode stays 0 unless the
     * caller sets it.
     */
    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }
}
