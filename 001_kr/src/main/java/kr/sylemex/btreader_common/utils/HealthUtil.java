/*
 * Helpers for the pedometer feature: a minimum-version check for the health app package, the
 * action and extra names for pedometer status broadcasts, and conversions to whole seconds and to
 * two big-endian bytes.
 */
package kr.sylemex.btreader_common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.nio.ByteBuffer;

public class HealthUtil {
	
	public static final String PACKAGE_NAME = "com.lge.lifetracker";
	public static final String MAIN_ACTIVITY_NAME = "MainActivity";
	public static final String ACTION_REQ_PEDO_STATUS = "com.lge.tone_n_talk.req_pedo_status";
	public static final String ACTION_PEDO_STATUS = "com.lge.tone_n_talk.pedo_status";
	public static final String EXTRA_ON = "pedo_on";

	/**
	 * Each _01/_02 pair holds the two bytes of its short: 10 gives 0 and 10, and 600 gives 2 and
	 * 88, since 600 = 2*256 + 88.
	 */
	public static final short ENTER_INTERVAL_TIME = 10;
	public static final int ENTER_INTERVAL_TIME_01 = 0; 
	public static final int ENTER_INTERVAL_TIME_02 = 10;
	public static final short EXIT_INTERVAL_TIME = 600;
	public static final int EXIT_INTERVAL_TIME_01 = 2;
	public static final int EXIT_INTERVAL_TIME_02 = 88;

	public static boolean isSupportLGHealth(Context context) {
		
		boolean isSupport = false;

		try {
			// Any exception, including a missing package, leaves false, and so does a version code
			// below 2141031010.
			PackageInfo info = context.getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			if (info.versionCode >= 2141031010) {
				isSupport = true;
			}

		} catch (Exception e) {
			// package not installed: not supported
		}
		Logging.i("HealthUtil", " support LG Health ? : " + isSupport);

		return isSupport;

	}

	/**
	 * Truncates to whole seconds but returns 1 for anything under 1000 ms: 999 gives 1, and 2500
	 * gives 2.
	 */
	public static long covertToSecond(long millisecond) {
		return (millisecond < 1000 ? 1 : (millisecond / 1000));
	}

	public static byte[] covertTo2Bytes(long deceimal) {
	    /*
    	 * Returns the two lowest-order bytes of the value, big-endian.
    	 */
    	byte[] value;
		ByteBuffer bb = ByteBuffer.allocate(Long.SIZE / 8);
		bb.putLong(deceimal);
		value = bb.array();
		// Higher bytes are dropped, so 65536 gives 0 and 0.
		byte[] reqPayload = new byte[] { value[6], value[7]};
		return reqPayload;
    }
}
