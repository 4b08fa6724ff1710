/*
 * Shows a separate ongoing notification while recording, posted through NotificationManager rather
 * than as a foreground service. The constructor runs initIntent, initView and initNotification in
 * that order, because the view binds the pending intents and the notification takes the view.
 * setDurationText then rewrites the text and re-posts the notification, and hide cancels it.
 */
package kr.sylemex.btreader_common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.MainActivity;
import kr.sylemex.btreader_common.service.MainService;

public class RecordNotificationHelper
{
	/**
	 * A layout id is reused as the notification id, so notify and cancel target the same entry.
	 */
	private static final int NOTIFICATION_ID = R.id.layoutNotificationRecord;
	private RemoteViews mSmallView;
	private Intent mOnToggleIntent;
	private PendingIntent mOnTogglePendingIntent;
	private NotificationManager mNotificationManager;

	private Notification mNotification;

	private PendingIntent mOnRunPendingIntent;
	
	private Context mContext;

	public RecordNotificationHelper(Context context)
	{
		mContext = context;
		initIntent();
		initView();
		initNotification();
	}

	private void initIntent()
	{
		mOnToggleIntent = new Intent(mContext, MainService.class);
		mOnToggleIntent.setAction(mContext.getString(R.string.action_next));
		// The button sends an action_next intent to MainService; the title opens MainActivity.
		mOnTogglePendingIntent = PendingIntent.getService(mContext, 0, mOnToggleIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Intent intent = new Intent(mContext, MainActivity.class);
		mOnRunPendingIntent = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void initView()
	{
		mSmallView = new RemoteViews(mContext.getPackageName(), R.layout.view_record_notification);
		mSmallView.setOnClickPendingIntent(R.id.layout_button, mOnTogglePendingIntent);
		mSmallView.setOnClickPendingIntent(R.id.layout_title, mOnRunPendingIntent);
	}

	private void initNotification()
	{
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification.Builder(mContext).setSmallIcon(R.drawable.stat_notify_voice_rec).setPriority(Notification.PRIORITY_MAX)
				.build();
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		// One RemoteViews object serves as both the collapsed and the expanded layout.
		mNotification.bigContentView = mSmallView;
		mNotification.contentView = mSmallView;
	}

	public void setDurationText(String text)
	{
		// The notification holds this same RemoteViews object, so the new text appears on the next
		// notify.
		mSmallView.setTextViewText(android.R.id.content, text);
		putCanShow();
	}

	public void hide()
	{
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	public void putCanShow()
	{
		// Posting again under the same id updates the existing notification rather than adding
		// another.
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
}
