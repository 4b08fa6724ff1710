/*
 * Keeps the service's ongoing status notification: a custom RemoteViews layout whose toggle button
 * sends an intent to MainService and whose title opens MainActivity. The constructor builds the
 * view, the pending intents and a first notification once. putStatusDescription later repaints
 * icons and text from the passed Bluetooth status and the stored read-service flag, rebuilds the
 * notification and posts it through startForeground. Nothing is repainted until putCanShow or
 * putCanShowOnly sets the show flag, and hide clears that flag again while removing the foreground
 * notification.
 */
package kr.sylemex.btreader_common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.MainActivity;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.service.MainService;
import kr.sylemex.btreader_common.utils.Logging;

public class NotificationHelper
{
	/**
	 * Status strings compared by putStatusDescription; only STATUS_CONNECT_DEVICE can select the
	 * "on" look.
	 */
	public static final String STATUS_BLUETOOTH_OFF = "OFF";
	public static final String STATUS_CONNECT_DEVICE = "Connected";
	public static final String STATUS_BLUETOOTH_ON_BUT_NOT_CONN_DEVICE = "Not Connected";

	private static final int NOTIFICATION_ID = R.id.notiAlert;
	private RemoteViews mSmallView;
	private NotificationCompat.Builder mNotificationBuilder;
	private Intent mOnToggleIntent;
	private PendingIntent mOnTogglePendingIntent;

	private Notification mNotification;

	private PendingIntent mOnRunPendingIntent;
	private Context mContext;
	private Service mService;

	/**
	 * Gate for putStatusDescription: false until putCanShow or putCanShowOnly runs, and reset by
	 * hide.
	 */
	private boolean mCanShow = false;

	public NotificationHelper(Service service)
	{
		mService = service;
		mContext = service.getApplicationContext();
		mOnToggleIntent = new Intent(mContext, MainService.class);
		mOnToggleIntent.setAction(mContext.getString(R.string.action_read_service_change));
		// The toggle and activity pending intents use the distinct request codes 0 and 1.
		mOnTogglePendingIntent = PendingIntent.getService(mContext, 0, mOnToggleIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Intent intent = new Intent(mContext, MainActivity.class);
		mOnRunPendingIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mSmallView = new RemoteViews(mContext.getPackageName(), R.layout.view_notification);
		// Tapping the toggle button fires the service intent; tapping the title area opens
		// MainActivity.
		mSmallView.setOnClickPendingIntent(R.id.btn_toggle_on, mOnTogglePendingIntent);
		mSmallView.setOnClickPendingIntent(R.id.layout_title, mOnRunPendingIntent);

		Resources res = mContext.getResources();
		mNotificationBuilder = new NotificationCompat.Builder(this.mContext).setSmallIcon(R.drawable.stat_notify_btheadset_off)
				.setTicker(res.getString(R.string.app_name)).setContentTitle(res.getString(R.string.app_name))
				.setPriority(NotificationCompat.PRIORITY_MIN);
		// build() returns a fresh Notification, so the custom view and the ongoing, non-clearable
		// flags are set on that object afterwards.
		mNotification = mNotificationBuilder.build();
		mNotification.contentView = mSmallView;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
	}

	public void putStatusDescription(String status)
	{
		if (mCanShow)
		{
			// The stored preference, not the status argument, decides whether the toggle shows its
			// on or off image.
			boolean isReadServiceOn = PreferenceHelper.instance(mContext).isReadServiceOn();
			if (isReadServiceOn)
			{
				mSmallView.setImageViewResource(R.id.btn_toggle_on, R.drawable.switch_indi_noti_on);
			} else
			{
				mSmallView.setImageViewResource(R.id.btn_toggle_on, R.drawable.switch_indi_noti_off);
			}

			// These off-state defaults hold for every case except "Connected" with reading on,
			// such as "Not Connected", "OFF", an unknown string or null; equals on the constant
			// never throws for null.
			int appIconResId = R.drawable.stat_notify_toneandtalk_off;
			int smallIconResId = R.drawable.stat_notify_btheadset_off;
			String statusText = mContext.getString(R.string.voice_notification_is_off);
			CharSequence buttonDescription = mContext.getString(R.string.tb_notification_off);

			Logging.i("NotificationHelper|putStatusDescription|" + status + "|");
			if (STATUS_CONNECT_DEVICE.equals(status) && isReadServiceOn)
			{
				appIconResId = R.drawable.stat_notify_toneandtalk_on;
				smallIconResId = R.drawable.stat_notify_btheadset;
				statusText = mContext.getString(R.string.voice_notification_is_on);
				buttonDescription = mContext.getString(R.string.tb_notification_on);
			}

			mSmallView.setContentDescription(R.id.btn_toggle_on, buttonDescription);
			mSmallView.setTextViewText(android.R.id.content, statusText);
			mSmallView.setImageViewResource(android.R.id.icon, appIconResId);
			mNotificationBuilder.setSmallIcon(smallIconResId);
			// The builder makes a new Notification on each call, so the custom view has to be
			// attached again.
			mNotification = mNotificationBuilder.build();
			mNotification.contentView = mSmallView;

			// When the notification panel preference is off, the views are updated but
			// startForeground is not called.
			if (PreferenceHelper.instance(mContext).getDisplayWidgetPanel())
			{
				// Calling startForeground again with the same id replaces the shown notification
				// with this rebuilt one.
				mService.startForeground(NOTIFICATION_ID, mNotification);
			}
		}
	}

	public void hide()
	{
		// Passing true also removes the notification. Clearing the flag stops later status updates
		// from bringing it back until putCanShow runs.
		mService.stopForeground(true);
		mCanShow = false;
	}

	public void putCanShow()
	{
		putCanShowOnly();
	}

	public void putCanShowOnly()
	{
		mCanShow = true;
	}
}
