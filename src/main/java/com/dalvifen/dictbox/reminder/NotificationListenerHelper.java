/*
 * Shows and removes a persistent quick-search notification with a custom layout, and reports
 * whether notifications or its channel are blocked. On Android O and later
 * showQuickSearchNotification first creates the channel, whose importance depends on
 * enableNotificationBar; tapping the body opens MainActivity and the settings button opens
 * PreferenceActivity. The notification id 9099 and the channel id are repeated as literals in
 * several methods, so they must be changed together.
 */
package com.dalvifen.dictbox.reminder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.idictboxfa.R;

public class NotificationListenerHelper {

	private static NotificationListenerHelper instance;

	public NotificationListenerHelper() {
		super();

	}

	/**
	 * Both branches use the same channel id and name and differ only in importance, HIGH or
	 * DEFAULT; the id is returned for the notification builder.
	 */
	private String createChannel(Context context, boolean enableNotificationBar) {
		NotificationChannel mChannel;
		String CHANNEL_ID = "db_chanel_quick_translate_notification";
		if (enableNotificationBar) {
			mChannel = new NotificationChannel(CHANNEL_ID,
					"Dict Box on Notification Bar",
					NotificationManager.IMPORTANCE_HIGH);
		} else {
			mChannel = new NotificationChannel(CHANNEL_ID,
					"Dict Box on Notification Bar",
					NotificationManager.IMPORTANCE_DEFAULT);
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(mChannel);
		return CHANNEL_ID;
	}

	public static NotificationListenerHelper getInstance() {
		if (instance == null) {
			instance = new NotificationListenerHelper();
		}
		return instance;
	}

	public boolean areNotificationsEnabled(Context ctx) {
		return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
	}

	@SuppressLint("NewApi")
	public void showQuickSearchNotification(Context ctx,
			boolean enableNotificationBar) {
		final int notification_id = 9099;
		String CHANNEL_ID = "";
		// Below Android O the channel id stays empty, since channels only exist from O on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CHANNEL_ID = createChannel(ctx, enableNotificationBar);
		}
		RemoteViews mNotifView = new RemoteViews(ctx.getPackageName(),
				  R.layout.notification_search);
		Intent settingsIntent = new Intent(ctx, PreferenceActivity.class);

		// NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
		// makes the launched activity replace any existing task of the app.
		settingsIntent
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 9098,
				settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mNotifView.setOnClickPendingIntent(R.id.quick_search_settings,
				pendingIntent);

		Intent quickSearchIntent = new Intent(ctx, MainActivity.class);
		quickSearchIntent.setAction(Intent.ACTION_MAIN);
		quickSearchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		quickSearchIntent
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 9099,
				quickSearchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder mNotifBuilder = new NotificationCompat.Builder(
				ctx, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_statusbar)
				.setShowWhen(false).setContentIntent(contentIntent)
				.setCustomContentView(mNotifView);
		Notification mNotification = mNotifBuilder.build();
		// Ongoing and no-clear flags stop the user from swiping it away or removing it with
		// clear-all; cancelNotification removes it.
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notification_id, mNotification);
	}

	/**
	 * Returns false when the channel has not been created yet; only an existing channel set to
	 * IMPORTANCE_NONE counts as blocked.
	 */
	public boolean isChannelBlocked(Context ctx) {
		String CHANNEL_ID = "db_chanel_quick_translate_notification";
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel notificationChannel = notificationManager
				.getNotificationChannel(CHANNEL_ID);
		if (notificationChannel != null
				&& notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Must match the id used in showQuickSearchNotification.
	 */
	public void cancelNotification(Context ctx) {
		final int notification_id = 9099;
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notification_id);
	}

}
