/*
 * Drives MainService end to end under Robolectric to check how incoming messages turn into spoken
 * and stored text. start sets up several things and then builds the service from the intent that
 * the boot broadcast asked for: the shared PreferenceHelper, notification-listener access, the
 * speech engine and a fake headset. Most tests call start first. They then feed input from the
 * radio side, from a notification listener or from headset key presses. Results are read back from
 * the stored messages, the headset's frames, the sound pool, the engine's static text, the
 * shadowed system TextToSpeech and the foreground notification's view.
 */
package kr.sylemex.btreader_common.service;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lge.mtalk.sfbttts.engine.LGmTalkSFService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.AppsBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.BeepSoundUtil;
import kr.sylemex.btreader_common.utils.GaiaManager;
import kr.sylemex.btreader_common.utils.TTSMessageUtil;

import static kr.sylemex.btreader_common.Hosts.app;
import static kr.sylemex.btreader_common.Hosts.await;
import static kr.sylemex.btreader_common.Hosts.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages read aloud through MainService: the test plays the phone's radio (SMS broadcast, call
 * state), other apps' notifications, the speech engines and the headset with its GAIA link.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    /**
     * Package that is checked in start's read list; posted labels it "LINE" and labels every other
     * package "Other".
     */
    private static final String LINE = "jp.naver.line.android";
    /**
     * Set by start from the intent that the boot broadcast asked for; notificationText and the
     * toggle test reach the running service through it, so they need start first.
     */
    private ServiceController<MainService> mController;
    /**
     * Null in tests that skip start, which is why stop checks it before hanging up.
     */
    private Hosts.GaiaHeadset mHeadset;
    private PreferenceHelper mPrefs;
    /**
     * Holds the view that notificationText last inflated, so a test can click a button in it.
     */
    private View mView;

    /** Plays the contacts provider: 01012345678 is saved as Kim. */
    public static class Contacts extends Hosts.Provider {
        /**
         * Builds a cursor with the requested columns, and only the saved number gets a row. That
         * row has a single value, so the projection must have exactly one column or addRow throws
         * IllegalArgumentException. Any other number yields an empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("01012345678")) cursor.addRow(new Object[]{"Kim"});
            return cursor;
        }
    }

    /**
     * Reading on, SMS and LINE checked, another app listed unchecked, notification access given; the
     * phone boots with the headset connected and Android starts the service that boot asks for.
     */
    private void start(boolean systemTts) throws Exception {
        // The same PreferenceHelper instance that the service reads, so settings written here and
        // messages the service stores are shared with the assertions.
        mPrefs = PreferenceHelper.instance(app());
        mPrefs.putIsReadServiceOn(true);
        mPrefs.putIsVibrateServiceOn(true);
        mPrefs.putIsUseSystemTTS(systemTts);
        // The unchecked entry lets the notification test show that a listed but unchecked package
        // is not read.
        mPrefs.putReadApps(new ArrayList<>(Arrays.asList(new AppsBean("true", "com.android.mms"),
                new AppsBean("true", LINE), new AppsBean("false", "com.other.chat"))));
        mPrefs.putVibrateApps(new ArrayList<>(Collections.singletonList(new AppsBean("true", "com.android.mms"))));
        // Notification access is given by writing the secure setting as package/class of the
        // listener service.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                app().getPackageName() + "/" + VoiceNotificationServiceAfterJBMR2.class.getName());
        // With the separate engine, a Hosts.Engine is built only for what its constructor does;
        // the instance is not kept.
        if (!systemTts) new Hosts.Engine();
        Hosts.connectA2dp("LG HBS1100");
        // Created before the boot broadcast; the await below waits until GaiaManager's link to it
        // reports connected.
        mHeadset = new Hosts.GaiaHeadset();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Hosts.idle();
        // Robolectric only records startService calls, so the recorded intent is checked here and
        // then used to build the service by hand.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        mController = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        await(() -> GaiaManager.instance(app()).isConnected);
        // The shadowed system TextToSpeech never finishes initialising on its own, so the test
        // reports SUCCESS to the listener of the last instance created.
        if (systemTts) {
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        Hosts.idle();
        // Drops whatever the phone sent while connecting, so each test's first readFrame sees only
        // frames caused by its own step.
        mHeadset.skipAll();
    }

    @After
    public void stop() throws Exception {
        if (mHeadset != null) mHeadset.hangUp();
        // The sound pool lives in a static field; clearing it keeps one test's pool out of the
        // next, where beeped reads the same field.
        ReflectionHelpers.setStaticField(BeepSoundUtil.class, "_soundPool", null);
    }

    /** Plays the radio: an SMS from 01012345678 in parts, each a GSM SMS-DELIVER PDU in UCS-2. */
    private void receiveSms(String... parts) {
        // One PDU per part, and all of them go out in a single broadcast.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // UTF-16BE gives two bytes per character, as UCS-2 expects. The last header byte
            // carries this length, so "Lunch?" gives 12. A part must stay within 127 characters
            // for the length to fit one unsigned byte.
            byte[] body = parts[i].getBytes(StandardCharsets.UTF_16BE);
            byte[] head = {0x00, 0x04, 0x0b, (byte) 0x81, 0x10, 0x10, 0x32, 0x54, 0x76, (byte) 0xf8,
                    0x00, 0x08, 0x42, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00, (byte) body.length};
            // copyOf extends the header with zero bytes, which the next line overwrites with the
            // body.
            pdus[i] = Arrays.copyOf(head, head.length + body.length);
            System.arraycopy(body, 0, pdus[i], head.length, body.length);
        }
        // The format extra "3gpp" makes the platform parse the PDUs as GSM ones.
        app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp"));
        Hosts.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the pause after the vibration
    }

    private static String engineText() {
        // The engine service keeps the last text it was given in this static field.
        return ReflectionHelpers.getStaticField(LGmTalkSFService.class, "m_TextString");
    }

    private static ShadowTextToSpeech systemTts() {
        // Always the newest TextToSpeech instance, so after a retry it follows the replacement.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** Plays the sound pool's loading of the clip: true once it has been played. */
    private static boolean beeped(int clip) {
        // Null until BeepSoundUtil has made its pool; stop resets it to null after each test.
        SoundPool pool = ReflectionHelpers.getStaticField(BeepSoundUtil.class, "_soundPool");
        try {
            // Throws while the pool is missing or the clip is not loaded; returning false then
            // lets await poll again.
            shadowOf(pool).notifyResourceLoaded(clip, true);
        } catch (IllegalArgumentException | NullPointerException notLoadedYet) {
            return false;
        }
        return shadowOf(pool).wasResourcePlayed(clip);
    }

    @Test
    public void smsIsVibratedBeepedSpokenWithTheNameAndStored() throws Exception {
        // Uses the separate engine, so the spoken text is read back through engineText.
        start(false);
        // Registered after start but before the SMS arrives, and the name is still found, so the
        // lookup happens when a message arrives.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");

        receiveSms("Hello there,", "see you at six");

        // The sender's number is resolved to the contact's name, and the two parts come out joined
        // with a space.
        String expected = "Message from Kim: Hello there, see you at six";
        // The first frame after skipAll is the vibration. It has the layout that GaiaManagerTest
        // expects for vibrate(3), with 1 in the place of 3.
        assertArrayEquals(frame(0x020d, 0x02, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
                1, 0x00, 0x0a, 0x08, 0x04), mHeadset.readFrame());
        assertEquals(expected, mPrefs.popLastTTSMsg());
        // Polled, because the clip can only be found played once the pool has been made and the
        // clip loaded.
        await(() -> beeped(R.raw.sound1));
        assertEquals(expected, await(ReadAloudTest::engineText));
    }

    @Test
    public void smsIsStoredButNotSpokenWithReadingOffOrDuringACall() throws Exception {
        // System TextToSpeech, so any speech would show up in its spoken-text list.
        start(true);

        // Reading off still stores the message. This test registers no Contacts provider, so the
        // sender has no saved name and the text starts with "New message:".
        mPrefs.putIsReadServiceOn(false);
        receiveSms("Lunch?");
        assertEquals("New message: Lunch?", mPrefs.popLastTTSMsg());
        mPrefs.putIsReadServiceOn(true);
        // A ringing call is the second case; the message is still stored.
        shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        receiveSms("Call me");
        assertEquals("New message: Call me", mPrefs.popLastTTSMsg());

        Thread.sleep(2000); // longer than the silence and beep before speech
        Hosts.idle();
        // Neither message was spoken.
        assertTrue(systemTts().getSpokenTextList().isEmpty());
    }

    private static StatusBarNotification posted(String pkg, String ticker) {
        // Installs a fake package with a label and a 2×2 bitmap icon, so the code that builds the
        // spoken text can look both up. The notification carries only the ticker, with id 1, no
        // tag and post time 0.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg.equals(LINE) ? "LINE" : "Other";
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(pkg,
                new BitmapDrawable(app().getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        Notification notification = new Notification.Builder(app()).setTicker(ticker).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
    }

    @Test
    public void notificationOfACheckedMessengerIsSpokenAndStoredOneOfAnUncheckedAppIsNot() throws Exception {
        start(true);
        // The listener is built but not bound, so the test calls onNotificationPosted on it
        // directly.
        VoiceNotificationServiceAfterJBMR2 listener = Robolectric.buildService(VoiceNotificationServiceAfterJBMR2.class).create().get();

        // The unchecked app is posted first; the assertion on the spoken list below shows it was
        // dropped.
        listener.onNotificationPosted(posted("com.other.chat", "Lee: Hi"));
        listener.onNotificationPosted(posted(LINE, "Kim: See you at six"));
        Hosts.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // The app's label "LINE" replaces the generic prefix, and the sender before the colon is
        // kept.
        String expected = "LINE message from Kim: See you at six";
        // The read request goes out as a broadcast limited to this app's own package.
        assertEquals(app().getPackageName(), Hosts.broadcast(app().getString(R.string.action_read_messenger_msg)).getPackage());
        assertEquals(expected, mPrefs.popLastTTSMsg());
        // Waits until something has been spoken, then checks it was exactly this one text.
        await(() -> systemTts().getLastSpokenText());
        assertEquals(Collections.singletonList(expected), systemTts().getSpokenTextList());
    }

    @Test
    public void messagesOfAnAppWithAnAdaptiveIconOrNoLabelAndOfTelegramWithAnAddressAreMade() {
        String telegram = "org.telegram.messenger", adaptive = "com.adaptive.chat", gone = "com.gone.chat";
        // No service is started; TTSMessageUtil is called directly with packages installed by
        // posted.
        mPrefs = PreferenceHelper.instance(app());
        mPrefs.putReadApps(new ArrayList<>(Arrays.asList(new AppsBean("true", telegram),
                new AppsBean("true", adaptive), new AppsBean("true", gone))));
        posted(telegram, "");
        posted(adaptive, "");
        Drawable layer = new BitmapDrawable(app().getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Swaps the bitmap icon for an adaptive one to cover that icon type.
        shadowOf(app().getPackageManager()).setApplicationIcon(adaptive, new AdaptiveIconDrawable(layer, layer));

        // The text after the first colon is kept whole, address included, after the label "Other"
        // and the sender.
        assertEquals("Other message from Kim: mail kim@example.com", TTSMessageUtil.makeTTSMsg(app(), telegram, "Kim: mail kim@example.com"));
        // This text has no sender before a colon, so the label takes the sender's place.
        assertEquals("Message from Other: Hi", TTSMessageUtil.makeTTSMsg(app(), adaptive, "Hi"));
        // makeTTSMsg also stores what it makes; the last one stored is the adaptive app's message.
        assertEquals("Message from Other: Hi", mPrefs.popLastTTSMsg());
        // This package was never installed, so its name is used where the label would be.
        assertEquals("Message from com.gone.chat: Hi", TTSMessageUtil.makeTTSMsg(app(), gone, "Hi"));
    }

    @Test
    public void headsetPrevReplaysStoredMessagesNextSpeaksTheTimeIgnoreTakesTheMusicFocus() throws Exception {
        start(true);
        // The queue is filled directly, older message first.
        mPrefs.pushTTSQueue("SMS/MMS", "indi_noti_sms", "Older message");
        mPrefs.pushTTSQueue("SMS/MMS", "indi_noti_sms", "Newer message");

        // The first press speaks the newest stored message.
        mHeadset.press(0x60c2);
        assertEquals("Newer message", await(() -> systemTts().getLastSpokenText()));
        await(() -> "Older message".equals(mPrefs.popLastTTSMsg())); // once the engine reports it done
        // Clearing the last spoken text makes the next await wait for new speech instead of
        // finding the old text.
        systemTts().clearLastSpokenText();
        mHeadset.press(0x60c2);
        assertEquals("Older message", await(() -> systemTts().getLastSpokenText()));

        systemTts().clearLastSpokenText();
        // With mode 2, the next press is expected to speak the time, such as "It is 9:05 PM",
        // "noon" or "midnight". matches needs the whole text to fit one of the three.
        mPrefs.putFFButtonMode(2);
        mHeadset.press(0x60c1);
        assertTrue(await(() -> systemTts().getLastSpokenText()).matches("It is \\d+:\\d\\d [AP]M|noon|midnight"));

        mHeadset.press(0x6095);
        // The press shows up as the ignore broadcast; advancing 200 ms lets the work queued for
        // that time run.
        await(() -> Hosts.broadcast(app().getString(R.string.action_ignore)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // AUDIOFOCUS_GAIN shows that the app asked for lasting focus, taking it from music.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
                shadowOf(app().getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);
    }

    private String notificationText() {
        // Needs start first. It inflates the last foreground notification's RemoteViews into a new
        // FrameLayout and returns the text of its android.R.id.content view.
        Notification notification = shadowOf(mController.get()).getLastForegroundNotification();
        mView = notification.contentView.apply(app(), new FrameLayout(app()));
        return ((TextView) mView.findViewById(android.R.id.content)).getText().toString();
    }

    @Test
    public void ongoingNotificationButtonTogglesReading() throws Exception {
        start(true);
        assertEquals(app().getString(R.string.voice_notification_is_on), notificationText());

        // The button fires a start-service intent, which Robolectric only records; the next steps
        // hand it to the running service as start id 2.
        mView.findViewById(R.id.btn_toggle_on).performClick();
        Hosts.idle();
        mController.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        Hosts.idle();

        // Reading is now off, and the rebuilt notification says so.
        assertFalse(mPrefs.isReadServiceOn());
        assertEquals(app().getString(R.string.voice_notification_is_off), notificationText());
    }
}

