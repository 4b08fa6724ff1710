/*
 * Bridges a health extension service to the Bluetooth device through GaiaManager. onCreate obtains
 * the manager, and health API callbacks become device commands: a goal vibration when an activity
 * goal is reached, and a new pedometer transfer interval when the reporting period changes. When
 * asked for device info, it reports a single enabled device entry. When told the app is not on
 * standby, it launches the health app if HealthUtil reports support.
 */
package kr.sylemex.btreader_common.service;

import android.content.Context;
import android.widget.Toast;

import com.lge.lifetracker.extensionapi.LGHealthApi;
import com.lge.lifetracker.extensionapi.LGHealthExtensionService;
import com.lge.lifetracker.extensionapi.data.ExtensionData;
import com.lge.lifetracker.extensionapi.data.GoalData;

import java.util.ArrayList;
import java.util.List;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.utils.GaiaComm;
import kr.sylemex.btreader_common.utils.GaiaManager;
import kr.sylemex.btreader_common.utils.HealthUtil;
import kr.sylemex.btreader_common.utils.Logging;

public class HealthService extends LGHealthExtensionService {
	
    /**
     * Assigned in onCreate; the callbacks that send commands depend on onCreate having run first.
     */
    private GaiaManager mGaiaManager;

	/**
	 * Runnable that shows a short toast. Toast needs a thread with a Looper, so this must be
	 * posted to one such as the main thread.
	 */
	private class DisplayToast implements Runnable{
		Context mContext;
		String mMessage;

		public DisplayToast(Context mContext, String text){
			this.mContext = mContext;
			mMessage = text;
		}

		public void run(){
			Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT).show();
		}
	}
	
	public HealthService() {
        super("HealthService");
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        mGaiaManager = GaiaManager.instance(getApplicationContext());
    }

    @Override
    protected void onActivityGoalAchieved(GoalData goalData) {
        super.onActivityGoalAchieved(goalData);
        Logging.d("onActivityGoalAchieved: ");
        Logging.w("[Health] SET_GOAL_VIB_REQ");
        // goal vibration request
        mGaiaManager.sendCommand(GaiaComm.COMMAND_SET_GOAL_VIB_REQ, null);
    }

    @Override
    protected void onAppNotStandBy() {
        super.onAppNotStandBy();
        if(HealthUtil.isSupportLGHealth(getApplicationContext()))
        	LGHealthApi.launchLGHealth(HealthService.this);
    }

    @Override
    protected void onUserProfileChanged() {
        super.onUserProfileChanged();
        Logging.d("onUserProfileChanged: ");
    }

    @Override
    protected void onReportingPeriodChanged(long periodMs) {
        super.onReportingPeriodChanged(periodMs); // milliseconds
        Logging.d("onReportingPeriodChanged: " + periodMs + " milliseconds.");

        // periodMs arrives in milliseconds. It is first converted to whole seconds, then packed by
        // HealthUtil into the two-byte payload the command carries.
        final long periodSec = HealthUtil.covertToSecond(periodMs);
        byte[] reqPayload = HealthUtil.covertTo2Bytes(periodSec);
        // reporting period in seconds
        mGaiaManager.sendCommand(GaiaComm.COMMAND_SET_TRANSFER_INTERVAL_PEDO_DATA_REQ, reqPayload);
    }

    @Override
    protected List<ExtensionData> onDeviceInfoRequired() {
        super.onDeviceInfoRequired();
        Logging.d("onDeviceInfoRequired: ");

        // Builds the one extension entry: enabled, tied to this package, and shown with the
        // launcher icon.
        ExtensionData extensionData = new ExtensionData.Builder()
                .device("LG HBSA100")
                .description("this is tone+")
                .feature("activity")
                .image(R.drawable.ic_launcher)
                .packageName(getApplicationContext().getPackageName())
                .enabled(true)
                .build();

        List<ExtensionData> extensionDataList = new ArrayList<ExtensionData>();
        extensionDataList.add(extensionData);

        // get(0) relies on the single entry added just above.
        Logging.d("onDeviceInfoRequired: " + extensionDataList.size() + ", " +  String.valueOf(extensionDataList.get(0)));
        return extensionDataList;
    }
}
