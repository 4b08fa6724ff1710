/*
 * Tests HealthService against the health app's intents and components and a pedometer headset.
 * Setup installs the health app's package, connects the headset through MainService, creates
 * HealthService, and subscribes it with the app's response handler and agent service components.
 * deliver feeds the app's intents straight to onStartCommand with rising start ids. started waits
 * for the next service intent the app sent with a given action. The tests check info responses,
 * who owns the subscription, the store fallback, headset commands built from notifications, and
 * pedometer data passed to the agent service over a bound binder.
 */
package kr.sylemex.btreader_common.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.lge.lifetracker.extensionapi.LGHealthApi;
import com.lge.lifetracker.extensionapi.data.ExtensionData;
import com.lge.lifetracker.extensionapi.service.IAgentProxyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.utils.GaiaManager;

import static kr.sylemex.btreader_common.Hosts.app;
import static kr.sylemex.btreader_common.Hosts.await;
import static kr.sylemex.btreader_common.Hosts.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test plays the health app (its intents to HealthService, its response handler and agent
 * service) and the pedometer headset that MainService connects.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthServiceTest {
    /**
     * Prefix shared by every action and extra name of the health API used here.
     */
    private static final String API = "com.lge.lifetracker.api.";
    private static final ComponentName RESPONSE_HANDLER = new ComponentName("com.lge.lifetracker", "com.lge.lifetracker.ResponseHandler");
    private static final ComponentName AGENT = new ComponentName("com.lge.lifetracker", "com.lge.lifetracker.AgentProxyService");

    private Hosts.GaiaHeadset mHeadset;
    private HealthService mService;
    private int mStartId;

    @Before
    public void healthAppSubscribes() throws Exception {
        // Registers the health app's package so it counts as installed.
        PackageInfo healthApp = new PackageInfo();
        healthApp.packageName = "com.lge.lifetracker";
        healthApp.versionCode = 2141031010;
        shadowOf(app().getPackageManager()).installPackage(healthApp);
        new Hosts.Engine();
        Hosts.connectA2dp("LG HBSA100");
        mHeadset = new Hosts.GaiaHeadset();
        // MainService makes the headset connection that HealthService reports, and the test waits
        // for GaiaManager's link before subscribing.
        Robolectric.buildService(MainService.class).create();
        await(() -> GaiaManager.instance(app()).isConnected);

        mService = Robolectric.buildService(HealthService.class).create().get();
        deliver(new Intent(API + "action.SUBSCRIBE")
                .putExtra(API + "extra.EXTRA_RESP_HANDLER_COMPONENT", RESPONSE_HANDLER)
                .putExtra(API + "extra.EXTRA_REMOTE_SERVICE_COMPONENT", AGENT));
    }

    @After
    public void headsetHangsUp() throws Exception {
        mHeadset.hangUp();
    }

    /** The health app's start intent, as Android hands it to the running service. */
    private void deliver(Intent intent) {
        // The pre-increment gives 1 for the first delivery, then 2, and so on, like Android's
        // start ids.
        mService.onStartCommand(intent.setComponent(new ComponentName(app(), HealthService.class)), 0, ++mStartId);
    }

    /** The next service start intent of that action that the app sent. */
    private static Intent started(String action) throws Exception {
        return await(() -> {
            // Takes started service intents in order and skips other actions. It returns null when
            // none matches in this pass.
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        });
    }

    /** A subclass whose device list is not an ArrayList. */
    public static class ListHealthService extends HealthService {
        @Override
        protected List<ExtensionData> onDeviceInfoRequired() {
            // Wraps the parent's list so the response path must handle a List that is not an
            // ArrayList.
            return Collections.unmodifiableList(super.onDeviceInfoRequired());
        }
    }

    @Test
    public void extensionInfoGoesToTheResponseHandler() throws Exception {
        // Two runs: the first asks HealthService, the second asks ListHealthService, and both must
        // answer the same way.
        for (int run = 0; run < 2; run++) {
            deliver(new Intent(API + "action.REQUIRE_INFO").putExtra(API + "extra.TYPE", "EXTENSION_INFO"));

            Intent response = started(API + "action.RESPONSE_INFO");
            // The response goes to the handler component given at subscribe.
            assertEquals(RESPONSE_HANDLER, response.getComponent());
            ArrayList<ExtensionData> devices = response.getParcelableArrayListExtra(API + "extra.ACCESSORIES");
            // The first accessory is the connected headset, named by its device name.
            assertEquals("LG HBSA100", devices.get(0).getDevice());
            // Replaces mService, so deliver in the second run reaches the subclass.
            mService = Robolectric.buildService(ListHealthService.class).create().get(); // the next run asks it
        }
    }

    @Test
    public void anotherAppsSubscribeLeavesTheHealthAppsComponents() throws Exception {
        // A subscribe from another package, with its own handler and agent.
        deliver(new Intent(API + "action.SUBSCRIBE")
                .putExtra(API + "extra.EXTRA_RESP_HANDLER_COMPONENT", new ComponentName("com.example.other", "com.example.other.Handler"))
                .putExtra(API + "extra.EXTRA_REMOTE_SERVICE_COMPONENT", new ComponentName("com.example.other", "com.example.other.Agent")));
        deliver(new Intent(API + "action.REQUIRE_INFO").putExtra(API + "extra.TYPE", "DEBUG_INFO"));

        Intent response = started(API + "action.RESPONSE_INFO");
        assertEquals(RESPONSE_HANDLER, response.getComponent());
        // Both components are still the health app's, so the other app's subscribe replaced
        // neither of them.
        assertTrue(response.getStringExtra(API + "extra.EXTRA_DEBUG_MSG").contains("RemoteService : " + AGENT));
    }

    @Test
    public void storePageOpensFromTheApplicationWhenTheHealthAppCannotBeLaunched() {
        // The installed package has no launchable activity, so the store page is opened instead,
        // from the application context.
        LGHealthApi.launchOrDownloadLGHealth(app());
        assertEquals("market://details?id=com.lge.lifetracker", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void goalAndReportingPeriodBecomeHeadsetCommands() throws Exception {
        // Called before the notifications, so that readFrame below sees the frames they cause.
        mHeadset.skipAll();
        Bundle goal = new Bundle();
        goal.putString(API + "extra.EXTRA_DATA_GOAL_TYPE", "STEP");
        // The step goal notification is delivered first and the reporting period second, and the
        // frames are expected in that order.
        deliver(new Intent(API + "action.NOTIFY").putExtra(API + "extra.TYPE", "GOAL_ACHIEVED")
                .putExtra(API + "extra.DATA", goal));
        deliver(new Intent(API + "action.NOTIFY").putExtra(API + "extra.TYPE", "REPORTING_PERIOD_CHANGED")
                .putExtra(API + "extra.REPORTING_PERIOD", 600000L));

        // Waits until both frames have arrived before reading either.
        await(() -> mHeadset.fromPhone.available() >= 18);
        assertArrayEquals(frame(0x6002), mHeadset.readFrame());
        assertArrayEquals(frame(0x6001, 0x02, 0x58), mHeadset.readFrame());
    }

    @Test
    public void pedometerDataReachesTheHealthApp() throws Exception {
        // Filled by the agent stub: slot 0 is the device, 1 the start in ms, 2 the duration in ms,
        // and 3 the steps. The device is written last, so once await sees slot 0 the other slots
        // are already set.
        final Object[] activity = new Object[4];
        // Binding the agent's intent returns this stub in place of the health app's agent service.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IAgentProxyService.class.getName()).setComponent(AGENT), AGENT, new IAgentProxyService.Stub() {
                    @Override
                    public boolean setActivity(int version, String device, long startMS, long durationMS, int steps, float calories, float distance) {
                        activity[1] = startMS;
                        activity[2] = durationMS;
                        activity[3] = steps;
                        activity[0] = device;
                        return true;
                    }

                    @Override
                    public boolean isExistPersonInfo() {
                        return true;
                    }
                });
        Thread.sleep(5); // the interval, from the connect on
        // Taken just before the headset report; the reported interval must span this moment.
        long before = System.currentTimeMillis();
        // A pedometer report from the headset; the step count it carries is checked as 300 below.
        mHeadset.send(0x4003, 0x13, 0x01, 0x01, 0x2c);

        // HealthService asks the app with TRANSFER_DATA; handing that intent back makes it push
        // the data to the agent.
        deliver(started(API + "action.TRANSFER_DATA"));
        await(() -> activity[0]);
        // The end of the reported interval.
        long eventTime = (Long) activity[1] + (Long) activity[2];
        assertEquals("LG HBSA100", activity[0]);
        assertEquals(300, activity[3]);
        // The interval must start before the report and end between the report and now.
        assertTrue((Long) activity[1] < before && before <= eventTime && eventTime <= System.currentTimeMillis());
    }
}
