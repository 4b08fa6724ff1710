/*
 * Starts MainService after the broadcast it receives, but only when toggleAppStop() on the shared
 * PreferenceHelper returns true; otherwise it does nothing.
 */
package kr.sylemex.btreader_common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.service.MainService;

public class BootCompleteReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		// SMSReceiver and both notification services check this same flag before they read
		// anything.
		boolean isUsingService = PreferenceHelper.instance(context).toggleAppStop();
		if(isUsingService){
			Intent serviceIntent = new Intent(context, MainService.class);
			context.startService(serviceIntent);
		}
	}
}
