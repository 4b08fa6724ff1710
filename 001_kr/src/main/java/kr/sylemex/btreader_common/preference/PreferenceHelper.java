/*
 * Names every app setting and reads or writes it on top of BasePreferenceHelper, falling back to
 * resource defaults for several numeric settings. Two app lists are stored as JSON arrays of
 * AppsBean. Spoken messages are stored as a JSON array of up to ten MessageBean entries, newest
 * first, together with a stored read index. pushTTSQueue resets that index to 0,
 * increaseTTSQueueIndex moves it within the queue, and the pop methods read the entry it points to
 * without removing it.
 */
package kr.sylemex.btreader_common.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import kr.sylemex.btreader_common.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceHelper extends BasePreferenceHelper
{
	private static final String TTS_QUEUE_INDEX = "tts_queue_index";
	private static final String IS_FIRST_RUN = "is_first_run";

	private static final String IS_READ_SERVICE_ON = "bt_read_on_off";
	private static final String IS_VIBRATE_SERVICE_ON = "bt_vibrate_on_off";
	private static final String VOICE_SPEED = "voice_speed";
	private static final String TTS_WORDS_QUEUE = "tts_words_queue_v3";
	private static final String READ_APPS = "bt_read_apps";
	private static final String VIBRATE_APPS = "bt_vibrate_apps";
	private static final String READ_WHEN_DISPLAY_OFF = "key_notification";
	private static final String BEEP_ONLY = "bt_read_condition";
	private static final String BEEP_SOUND = "bt_beep_sound_v1";
	// 시스템 tts

	private static final String IS_USE_SYSTEM_TTS = "key_is_system_tts";
	private static final String SYSTEM_TTS_NAME = "key_is_system_name";
	private static final String SYSTEM_TTS_PACAKAGE_NAME = "key_is_system_pacakge";

	private static final String IS_FIRST_APP_SETTING = "is_first_app_setting";
	// 즐겨찾기
	private static final String SPEED_DIAL_MODE = "speed_dial_mode";
	private static final String SPEED_DIAL_SELECTED_CONTACT = "speed_dial_selected_contact_v1";
	private static final String SPEED_DIAL_SELECTED_CONTACTS = "speed_dial_selected_contacts_v2";

	// 진동
	private static final String VIBRATE_MESSENGER = "vibrate_messenger";
	private static final String VIBRATE_SMS = "vibrate_sms";
	private static final String VIBRATE_SNS = "vibrate_sns";

	// 기타설정
	private static final String SHOW_APP_ICON = "show_app_icon";
	private static final String ENABLE_ALL_HEADSET = "enable_all_headset_v1";
	private static final String TOGGLE_APP_STOP = "toggle_app_stop";
	private static final String REDUCE_VOLUME_WHEN_MUSIC_PLAYING = "reduce_volume_when_music_playing";
	private static final String FF_BUTTON_MODE = "ff_button_mode";
	private static final String LAST_FILE_NUM = "last_file_num";
	private static final String SAVE_INTERNAL_STORAGE = "save_internal_storage";
	private static final String DISPLAY_WIDGHET_PANNEL = "display_widget_pannel";

	/**
	 * Each call builds a new helper over the same preferences file; no instance is cached.
	 */
	public static synchronized PreferenceHelper instance(Context context)
	{
		return new PreferenceHelper(context);
	}

	private Context mContext;

	private PreferenceHelper(Context context)
	{
		super(context);
		mContext = context;
	}

	public boolean isFirstRun()
	{
		// Read-once flag: the first call returns true and writes false, and every later call
		// returns false.
		boolean result = get(IS_FIRST_RUN, true);
		put(IS_FIRST_RUN, false);
		return result;
	}

	public boolean isFirstAppSetting()
	{
		// Same read-once pattern as isFirstRun, under its own key.
		boolean result = get(IS_FIRST_APP_SETTING, true);
		put(IS_FIRST_APP_SETTING, false);
		return result;
	}

	public void putIsReadServiceOn(boolean isReadServiceOn)
	{
		put(IS_READ_SERVICE_ON, isReadServiceOn);
	}

	public boolean isReadServiceOn()
	{
		return get(IS_READ_SERVICE_ON, false);
	}

	public void putIsVibrateServiceOn(boolean isVibrateServiceOn)
	{
		put(IS_VIBRATE_SERVICE_ON, isVibrateServiceOn);
	}

	public boolean isVibrateServiceOn()
	{
		return get(IS_VIBRATE_SERVICE_ON, false);
	}

	public void putVoiceSpeed(int speed)
	{
		put(VOICE_SPEED, speed);
	}

	public int voiceSpeed()
	{
		// The default comes from the speed_normal_value integer resource and applies only while no
		// speed has been stored.
		return get(VOICE_SPEED, mContext.getResources().getInteger(R.integer.speed_normal_value));
	}

	public void putBeepSound(String soundName)
	{
		put(BEEP_SOUND, soundName);
	}

	@SuppressLint("DefaultLocale")
	public String beepSound()
	{
		String result = get(BEEP_SOUND);
		// A missing or empty value is replaced by the sound_1_tag string, which is also written
		// back so later reads find it stored.
		if (TextUtils.isEmpty(result))
		{
			result = mContext.getString(R.string.sound_1_tag);
			putBeepSound(result);
		}
		return result;
	}

	public void putReadApps(ArrayList<AppsBean> appNames)
	{
		// The whole list is serialized and overwrites the previous one; an empty list stores "[]".
		JSONArray jarr = new JSONArray();

		for (AppsBean bean : appNames)
		{
			jarr.put(bean.toJsonObject());
		}
		put(READ_APPS, jarr.toString());
	}

	/**
	 * 읽을 앱들
	 */
	public ArrayList<AppsBean> getReadApps()
	{
		// Both list readers share getReadAppArray and differ only in the key they pass.
		ArrayList<AppsBean> apps = getReadAppArray(READ_APPS);
		return apps;
	}

	public void putVibrateApps(ArrayList<AppsBean> appNames)
	{
		JSONArray jarr = new JSONArray();

		for (AppsBean bean : appNames)
		{
			jarr.put(bean.toJsonObject());
		}
		put(VIBRATE_APPS, jarr.toString());
	}

	/**
	 * 알림 진동을 울릴 어플들
	 */
	public ArrayList<AppsBean> getVibrateApps()
	{
		ArrayList<AppsBean> apps = getReadAppArray(VIBRATE_APPS);
		return apps;
	}

	/**
	 * A missing or empty value gives an empty list. If parsing fails partway, the entries already
	 * built are kept and the rest are skipped.
	 */
	private ArrayList<AppsBean> getReadAppArray(String appsLabels)
	{
		ArrayList<AppsBean> result = new ArrayList<AppsBean>();
		String queue = get(appsLabels);

		if (!TextUtils.isEmpty(queue))
		{
			try
			{
				JSONArray jarr = new JSONArray(queue);
				int length = jarr.length();
				for (int i = 0; i < length; i++)
				{
					JSONObject jobj = jarr.getJSONObject(i);
					AppsBean bean = new AppsBean(jobj.toString());
					result.add(bean);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;

	}

	/**
	 * 화면 꺼졌을 때
	 */
	public void putReadWhenDisplayOff(boolean isRead)
	{
		put(READ_WHEN_DISPLAY_OFF, isRead);
	}

	public boolean isReadWhenDisplayOff()
	{
		return get(READ_WHEN_DISPLAY_OFF, false);
	}

	public void putBeepOnly(boolean isBeepOnly)
	{
		put(BEEP_ONLY, isBeepOnly);
	}

	public boolean isBeepOnly()
	{
		return get(BEEP_ONLY, false);
	}

	public void putIsUseSystemTTS(boolean isUse)
	{
		put(IS_USE_SYSTEM_TTS, isUse);
	}

	public boolean isUseSystemTTS()
	{
		return get(IS_USE_SYSTEM_TTS, false);
	}

	public void putSystemTTSName(String name)
	{
		put(SYSTEM_TTS_NAME, name);
	}

	public String systemTTSName()
	{
		return get(SYSTEM_TTS_NAME);
	}

	public void putSystemTTSPackageName(String name)
	{
		put(SYSTEM_TTS_PACAKAGE_NAME, name);
	}

	public String systemTTSPackageName()
	{
		return get(SYSTEM_TTS_PACAKAGE_NAME);
	}

	// 즐겨찾기
	public void putSpeedDialMode(int mode)
	{
		put(SPEED_DIAL_MODE, mode);
	}

	public int speedDialMode()
	{
		return get(SPEED_DIAL_MODE, mContext.getResources().getInteger(R.integer.speed_dial_direct_dial));
	}

	public void putSpeedDialSelectedContact(String info)
	{
		put(SPEED_DIAL_SELECTED_CONTACT, info);
	}

	public String speedDialSelectedContact()
	{
		return get(SPEED_DIAL_SELECTED_CONTACT);
	}

	public void putSpeedDialSelectedContacts(String info)
	{
		put(SPEED_DIAL_SELECTED_CONTACTS, info);
	}

	public String speedDialSelectedContacts()
	{
		return get(SPEED_DIAL_SELECTED_CONTACTS);
	}

	public void pushTTSQueue(String appName, String iconResName, String msg)
	{
		// Example: with ten stored messages, the last (oldest) is dropped and the new one is put
		// first, leaving ten. With three stored, nothing is dropped and four remain.
		ArrayList<MessageBean> queue = ttsQueue();
		// 큐가 꽉 찼을 경우
		if (queue.size() >= 10)
		{
			queue.remove(queue.size() - 1);
		}

		MessageBean message = new MessageBean(appName, iconResName, msg);
		JSONArray jarr = new JSONArray();
		jarr.put(message.toJsonObject());

		for (MessageBean bean : queue)
		{
			jarr.put(bean.toJsonObject());
		}
		put(TTS_WORDS_QUEUE, jarr.toString());
		// Index 0 now points at the message just pushed, so the pop methods return it next.
		resetTTSQueueIndex();
	}

	public String popLastTTSMsg()
	{
		String result = null;
		ArrayList<MessageBean> queue = ttsQueue();
		if (!queue.isEmpty())
		{
			int ttsQueueIndex = this.ttsQueueIndex();
			// Reads without removing anything; the stored index, 0 for the newest, picks the
			// entry.
			MessageBean bean = queue.get(ttsQueueIndex);
			result = bean.message;
		}
		return result;
	}

	public MessageBean popLastTTSMessageBean()
	{
		MessageBean result = null;
		ArrayList<MessageBean> queue = ttsQueue();
		if (!queue.isEmpty())
		{
			int ttsQueueIndex = this.ttsQueueIndex();
			// Same lookup as popLastTTSMsg but returns the whole bean; the result is null when the
			// queue is empty.
			result = queue.get(ttsQueueIndex);
		}
		return result;
	}

	/**
	 * Parses the stored JSON array in order, newest first. Missing or empty data gives an empty
	 * list, and unreadable data keeps only the entries parsed before the error.
	 */
	private ArrayList<MessageBean> ttsQueue()
	{
		ArrayList<MessageBean> result = new ArrayList<MessageBean>();
		String queue = get(TTS_WORDS_QUEUE);

		if (!TextUtils.isEmpty(queue))
		{
			try
			{
				JSONArray jarr = new JSONArray(queue);
				int length = jarr.length();
				for (int i = 0; i < length; i++)
				{
					JSONObject jobj = jarr.getJSONObject(i);
					MessageBean bean = new MessageBean(jobj.toString());
					result.add(bean);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	private int ttsQueueIndex()
	{
		return get(TTS_QUEUE_INDEX, 0);
	}

	public void increaseTTSQueueIndex(int add)
	{
		int ttsQueueIndex = get(TTS_QUEUE_INDEX, 0);
		ttsQueueIndex += add;
		ArrayList<MessageBean> ttsQueue = ttsQueue();
		// The moved index is stored only if it stays inside the queue. For example, with three
		// messages and index 2, adding 1 gives 3, which is rejected, so the index stays 2. A
		// negative add is checked the same way against 0.
		if (ttsQueueIndex < ttsQueue.size() && ttsQueueIndex >= 0)
		{
			put(TTS_QUEUE_INDEX, ttsQueueIndex);
		}
	}

	private void resetTTSQueueIndex()
	{
		put(TTS_QUEUE_INDEX, 0);

	}

	public void putVibrateMessenger(int value)
	{
		put(VIBRATE_MESSENGER, value);
	}

	public int vibrateMessenger()
	{
		// Each vibrate setting defaults to the vibrate_pattern_one integer resource until a value
		// is stored.
		return get(VIBRATE_MESSENGER, mContext.getResources().getInteger(R.integer.vibrate_pattern_one));
	}

	public void putVibrateSMS(int value)
	{
		put(VIBRATE_SMS, value);
	}

	public int vibrateSMS()
	{
		return get(VIBRATE_SMS, mContext.getResources().getInteger(R.integer.vibrate_pattern_one));
	}

	public void putVibrateSNS(int value)
	{
		put(VIBRATE_SNS, value);
	}

	public int vibrateSNS()
	{
		return get(VIBRATE_SNS, mContext.getResources().getInteger(R.integer.vibrate_pattern_one));
	}

	public void putShowAppIcon(boolean isShow)
	{
		put(SHOW_APP_ICON, isShow);
	}

	/**
	 * 
	 * @return 기본값은 show
	 */
	public boolean isShowAppIcon()
	{
		return get(SHOW_APP_ICON, true);
	}

	public void putEnableAllHeadset(boolean canUse)
	{
		put(ENABLE_ALL_HEADSET, canUse);
	}

	public boolean isEnableAllHeadset()
	{
		return get(ENABLE_ALL_HEADSET, false);
	}

	public void putToggleAppStop(boolean canStop)
	{
		put(TOGGLE_APP_STOP, canStop);
	}

	public boolean toggleAppStop()
	{
		return get(TOGGLE_APP_STOP, true);
	}

	public void putReduceVolumeWhenMusicPlaying(boolean canUse)
	{
		put(REDUCE_VOLUME_WHEN_MUSIC_PLAYING, canUse);
	}

	public boolean isReduceVolumeWhenMusicPlaying()
	{
		return get(REDUCE_VOLUME_WHEN_MUSIC_PLAYING, true);
	}

	public void putFFButtonMode(int mode)
	{
		put(FF_BUTTON_MODE, mode);
	}

	public int getFFButtonMode()
	{
		// The FF button mode and the last file number both default to 0 until written.
		return get(FF_BUTTON_MODE, 0);
	}

	public void putLastFileNum(int num)
	{
		put(LAST_FILE_NUM, num);
	}

	public int getLastFileNum()
	{
		return get(LAST_FILE_NUM, 0);
	}

	public void putSaveInternalStorage(boolean canUse)
	{
		put(SAVE_INTERNAL_STORAGE, canUse);
	}

	public boolean getSaveInternalStorage()
	{
		return get(SAVE_INTERNAL_STORAGE, true);
	}

	public void putDisplayWidgetPanel(boolean display)
	{
		put(DISPLAY_WIDGHET_PANNEL, display);
	}

	public boolean getDisplayWidgetPanel()
	{
		// Defaults to true, so NotificationHelper calls startForeground unless this setting is
		// turned off.
		return get(DISPLAY_WIDGHET_PANNEL, true);
	}


	/**
	 * 권한을 요구할 때, 체크박스를 두번 세번 클릭하여 앱권한을 바꿀 수 없는 경우
	 */
	public boolean hasUserDenyFixedPermissions(String[] permissions)
	{
		// Returns true if any listed permission has a stored entry; an empty array gives false.
		boolean res = false;
		for (String permission : permissions)
		{
			String userFixedPermission = get(permission);
			if (userFixedPermission != null)
			{
				res = true;
			}
		}
		return res;
	}

	public void setUserDenyFixedPermission(String key, boolean dontAskAgain)
	{
		if (dontAskAgain)
		{
			// The permission name is stored as its own value, so get returns that name. Passing
			// false deletes the entry instead.
			put(key, key);
		} else
		{
			remove(key);
		}
	}

	public ArrayList<String> getUserDenyFixedPermissions(String[] permissions)
	{
		ArrayList<String> userFixedPermissions = new ArrayList<String>();
		for (String permission : permissions)
		{
			// Only stored entries are added, each as the permission name itself, in the order of
			// the given array.
			String userFixedPermission = get(permission);
			if (userFixedPermission != null)
				userFixedPermissions.add(userFixedPermission);
		}
		return userFixedPermissions;
	}

}
