/*
 * Reads and sets the language through broadcast intents: requests go out as Req actions, and Resp
 * replies all land in one BroadcastReceiver, registered when the singleton is first created. Each
 * module id maps to a VoiceLanguageInfoSet built from a number list and a string-array resource.
 * The receiver records the module id and current language number; once both are known, it resolves
 * the matching set and index and passes them to the single static listener. A setLanguage call
 * made before that point is remembered and replayed from the receiver.
 */
package kr.sylemex.btreader_common.activity.voiceLanguage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.csr.gaia.android.library.Gaia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.utils.Logging;

public class VoiceLanguageUtil {

	public static final int TOP_BIT = 0b1000_0000_0000_0000;

	public static final int MODULE_NORTH_AMERICA = 0x0;
	public static final int MODULE_NON_NORTH_AMERICA = 0x1;

	public static final int LAN_STRING_LIST_ASIA = R.array.more_language_list_north_america;
	public static final Integer[] LAN_NUM_LIST_ASIA = new Integer[] { 0x0, 0x1, 0x2, 0x3 };	

	public static final int LAN_STRING_LIST_EU = R.array.more_language_list_non_north_america;
	public static final Integer[] LAN_NUM_LIST_EU = new Integer[] { 0x00, 0x01, 0x02, 0x03 };

	private static VoiceLanguageUtil sInstance = null;
	/**
	 * Every public method that takes a listener replaces this shared one when given a non-null
	 * listener; a null listener keeps the previous one.
	 */
	private static OnGetLanguageInfoResult sListener = null;

	private Context mContext;

	/**
	 * Set when setLanguage runs before the module's info set is known; the receiver replays the
	 * request once the set is known.
	 */
	private boolean mSetLanguageRequested = false;
	private HashMap<Integer, VoiceLanguageInfoSet> mInfoMap = new HashMap<Integer, VoiceLanguageInfoSet>();
	private VoiceLanguageInfoSet mCurrentInfoSet = null;
	/**
	 * The index asked for by setLanguage, kept until the SET_LANGUAGE reply arrives or the replay
	 * runs.
	 */
	private int mReqLangIdx = -1;
	private int mCurrentLangIdx = -1;
	private int mModuleId = -1;
	private int mCurrentLangNum = -1;

	private VoiceLanguageUtil(Context $context) {
		mContext = $context;
	}

	/**
	 * Only the first context is kept, and the receiver is registered on it; contexts passed in
	 * later calls are ignored.
	 */
	public static synchronized VoiceLanguageUtil getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new VoiceLanguageUtil(context);

			sInstance.init();
		}

		return sInstance;
	}

	private void init() {
		initFilter();
		initVoiceLanguageSet();
	}

	private void initFilter() {
		IntentFilter filter = new IntentFilter();

		filter.addAction(Resp.GET_MODULE_ID);
		filter.addAction(Resp.GET_CURRENT_LANGUAGE);
		filter.addAction(Resp.SET_LANGUAGE);
		filter.addAction(Resp.CHANGE_LANGUAGE);

		mContext.registerReceiver(mBroadcastReceiver, filter);
	}

	private void initVoiceLanguageSet() {
		pairVoiceLanguageInfo(MODULE_NORTH_AMERICA, LAN_NUM_LIST_ASIA, LAN_STRING_LIST_ASIA);
		pairVoiceLanguageInfo(MODULE_NON_NORTH_AMERICA, LAN_NUM_LIST_EU, LAN_STRING_LIST_EU);
	}

	private void pairVoiceLanguageInfo(int moduleId, Integer[] languageNumbers, int languageStringListId) {
		// Numbers and strings are paired by position, so the resource array must follow the same
		// order as languageNumbers.
		String[] stringList = mContext.getResources().getStringArray(languageStringListId);

		mInfoMap.put(moduleId, new VoiceLanguageInfoSet(new ArrayList<Integer>(Arrays.asList(languageNumbers)), new ArrayList<String>(
				Arrays.asList(stringList))));
	}

	public void updateVoiceLanguageInfo(OnGetLanguageInfoResult $listener) {
		if ($listener != null)
			sListener = $listener;

		requestModuleId();
		requestCurrentLanguageNum();
	}

	private void requestModuleId() {
		Intent intent = new Intent(Req.GET_MODULE_ID);
		mContext.sendBroadcast(intent);
	}

	private void requestCurrentLanguageNum() {
		Intent intent = new Intent(Req.GET_CURRENT_LANGUAGE);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Replies arrive asynchronously through mBroadcastReceiver, and the listener is called only
	 * after a module's info set has been resolved.
	 */
	public void requestVoiceLanguageInfo(OnGetLanguageInfoResult $listener) {
		if ($listener != null)
			sListener = $listener;

		Logging.d("moduleId=0x" + Integer.toHexString(mModuleId) + ", currentLangNum=" + mCurrentLangNum);

		requestModuleId();
		requestCurrentLanguageNum();
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String statusCode = intent.getStringExtra(Resp.EXTRA_STATUS_CODE);

			Logging.d("statusCode=" + statusCode);

			if (Resp.GET_MODULE_ID.equals(action)) {
				// The status is compared as text with Gaia.Status.SUCCESS; a failed reply changes
				// no state, but its status still reaches the listener below if an info set exists.
				if (Gaia.Status.SUCCESS.toString().equals(statusCode)) {
					mModuleId = intent.getIntExtra(Resp.EXTRA_MODULE_ID, -1);

					Logging.d("moduleId=0x" + Integer.toHexString(mModuleId));
				}
			} else if (Resp.GET_CURRENT_LANGUAGE.equals(action)) {
				if (Gaia.Status.SUCCESS.toString().equals(statusCode)) {
					mCurrentLangNum = intent.getIntExtra(Resp.EXTRA_LANGUAGE_NUM, -1);

					Logging.d("currentLangNum=" + mCurrentLangNum);
				}
			} else if (Resp.SET_LANGUAGE.equals(action)) {
				if (Gaia.Status.SUCCESS.toString().equals(statusCode) && mCurrentInfoSet != null) {
					// On success, the requested index becomes current and its number is taken from
					// the active set.
					mCurrentLangIdx = mReqLangIdx;
					mCurrentLangNum = mCurrentInfoSet.getLanguageNumberByIndex(mCurrentLangIdx);
				}
			} else if (Resp.CHANGE_LANGUAGE.equals(action)) {
				// No data from this reply is used; re-reading the current language lets the next
				// GET_CURRENT_LANGUAGE reply report the change.
				requestCurrentLanguageNum();

				return;
			}

			// Resolves only when both values are known. Example: module id 0x1 with language
			// number 2 picks the MODULE_NON_NORTH_AMERICA set and index 2; an unknown module id
			// gives index -1.
			if ((mModuleId != -1) && (mCurrentLangNum != -1)) {
				mCurrentInfoSet = mInfoMap.get(mModuleId);

				if (mCurrentInfoSet != null)
					mCurrentLangIdx = mCurrentInfoSet.getIndexByLanguageNumber(mCurrentLangNum);
				else
					mCurrentLangIdx = -1;
			}

			if (mCurrentInfoSet != null) {
				// The flag is cleared before the replay, so a deferred setLanguage runs once.
				if (mSetLanguageRequested) {
					mSetLanguageRequested = false;
					setLanguage(mReqLangIdx, null);
				}

				if (sListener != null)
					sListener.OnResult(statusCode, mCurrentInfoSet.getLanguageStringList(), mCurrentLangIdx);
			}

		}
	};

	public void setLanguage(int $index, OnGetLanguageInfoResult $listener) {
		if ($listener != null)
			sListener = $listener;

		if ($index != mCurrentLangIdx)
			mReqLangIdx = $index;

		// Without an info set, the index cannot be turned into a language number, so the request
		// waits until the set is known.
		if (mCurrentInfoSet == null) {
			mSetLanguageRequested = true;
			requestVoiceLanguageInfo(null);
		} else {
			// When $index is already current, mReqLangIdx stays unchanged and the current state is
			// reported at once with a SUCCESS status, without sending a request.
			if ($index == mCurrentLangIdx) {
				if (sListener != null)
					sListener.OnResult(Gaia.Status.SUCCESS.toString(), mCurrentInfoSet.getLanguageStringList(), mCurrentLangIdx);

				return;
			}

			int languageNumber = mCurrentInfoSet.getLanguageNumberByIndex(mReqLangIdx);

			Intent intent = new Intent(Req.SET_LANGUAGE);
			intent.putExtra(Req.EXTRA_LANGUAGE_NUM, languageNumber);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * The receiver answers the CHANGE_LANGUAGE reply by re-reading the current language.
	 */
	public void changeLanguage(OnGetLanguageInfoResult $listener) {
		if ($listener != null)
			sListener = $listener;

		Intent intent = new Intent(Req.CHANGE_LANGUAGE);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Outgoing request actions and the language-number extra key.
	 */
	public class Req {
		public static final String GET_MODULE_ID = "com.lge.tone_n_talk.req_get_module_id";
		public static final String GET_CURRENT_LANGUAGE = "com.lge.tone_n_talk.req_get_current_language";
		public static final String SET_LANGUAGE = "com.lge.tone_n_talk.req_set_language";
		public static final String CHANGE_LANGUAGE = "com.lge.tone_n_talk.req_change_language";
		public static final String EXTRA_LANGUAGE_NUM = "language_num";
	}

	/**
	 * Reply actions and the extra keys read by mBroadcastReceiver.
	 */
	public class Resp {
		public static final String GET_MODULE_ID = "com.lge.tone_n_talk.resp_get_module_id";
		public static final String GET_CURRENT_LANGUAGE = "com.lge.tone_n_talk.resp_get_current_language";
		public static final String SET_LANGUAGE = "com.lge.tone_n_talk.resp_set_language";
		public static final String CHANGE_LANGUAGE = "com.lge.tone_n_talk.resp_change_language";
		public static final String EXTRA_MODULE_ID = "module_id";
		public static final String EXTRA_LANGUAGE_NUM = "language_num";
		public static final String EXTRA_STATUS_CODE = "status_code";
	}

}
