/*
 * Handles three broadcasts: the app's package-scoped NOTIFY_SENDJOB action, boot completion and
 * package replacement. A send-job broadcast opens SendActivity with the scheduled extra, directly
 * when overlay permission is granted or otherwise through a high-priority full-screen
 * notification. After boot, if job files exist, the config is reloaded and the alarm is set from
 * Config.startNight; activateSchedule lets activities set the same alarm. From Android Q on the
 * alarm broadcasts back to this receiver, while on older versions it starts SendActivity directly.
 */
package com.belrinex.BioRes.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.SendActivity;
import com.belrinex.BioRes.activity.SendConfigActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.model.Config;

import java.util.Calendar;
import java.util.Date;

public class Receiver extends BroadcastReceiver {
	/**
	 * Separate request codes keep the activity and broadcast PendingIntents apart.
	 * FLAG_CANCEL_CURRENT replaces an earlier one that has the same code.
	 */
	public static final byte REQUEST_CODE_RUNNER = 10;
	public static final byte REQUEST_CODE_SCHEDULER = 11;
	public static final byte NOTIFICATION_SDK = 29;
	public static final byte NOTE_ID_SCHEDULE = 1;
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugUtility.log("onReceive", intent.getAction());
		if (intent.getAction().compareTo(context.getPackageName() + ".NOTIFY_SENDJOB") == 0) {
			// With overlay permission the activity starts at once. A CanceledException from send()
			// is only logged.
			if (Settings.canDrawOverlays(context)) {
				try {
					createSendIntent(context).send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
					DebugUtility.logException(e);
				}
			} else {
				//show full screen over night intent
				showSendNotification(context);
			}
		} else {
			switch (intent.getAction()) {
				case "android.intent.action.BOOT_COMPLETED":
					// Reschedules only when the schedule feature is on and at least one job file
					// exists. The config is loaded first because the alarm time comes from
					// Config.startNight.
					if (Features.hasSendSchedule() && IO_Util.getJobFiles(context).length > 0) {
						IO_Util.loadConfig(context);
						_activateSchedule(context);
					}
					break;
				case "android.intent.action.MY_PACKAGE_REPLACED":
					//restart start activity after update
					if (20 != App.APP_MODE && 16 != App.APP_MODE)
						return;
					Intent i = new Intent(context, StartActivity.class);
					// NEW_TASK is required because the start comes from a receiver context rather
					// than an activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
					break;
				default:
					DebugUtility.logError("unimplemented receiver case");
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void showSendNotification(Context context) {
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created only on first use, and later calls find it by its id.
		if (nm.getNotificationChannel("over_night") == null) {
			NotificationChannel nc = new NotificationChannel("over_night", context.getString(R.string.over_night), NotificationManager.IMPORTANCE_HIGH);
			nm.createNotificationChannel(nc);
		}
		Notification.Builder nb = new Notification.Builder(context, "over_night");
		Notification sendNotification = nb.setSmallIcon(R.drawable.send_notification).setContentTitle("BIORES phone")
				.setContentText(context.getString(R.string.over_night)).setCategory("reminder").setAutoCancel(true)
				.setFullScreenIntent(createSendIntent(context), true).build();
		// The fixed id makes each new schedule notification replace the previous one instead of
		// stacking.
		nm.notify(NOTE_ID_SCHEDULE, sendNotification);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static void _activateSchedule(Context context) {
		// Sets today's date to the start-of-night hour and minute with seconds zeroed.
		// Milliseconds keep their current value.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, Config.startNight.getHour());
		cal.set(Calendar.MINUTE, Config.startNight.getMinute());
		cal.set(Calendar.SECOND, 0);
		long now = new Date().getTime();
		// Moves the alarm one day ahead only if the time has passed and the context is one of the
		// two send screens. Example: start 22:00, now 23:00 from SendActivity gives tomorrow at
		// 22:00, while the boot path keeps today's past time, so the alarm fires at once.
		if (cal.getTimeInMillis() <= now && (context instanceof SendActivity || context instanceof SendConfigActivity))
			cal.setTimeInMillis(cal.getTimeInMillis() + 24 * 60 * 60 * 1000); //add one day
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Below M the code uses setExact, and M through P use setExactAndAllowWhileIdle so the
		// alarm also fires in Doze. From Q on, the alarm goes back through onReceive, which picks
		// between a direct start and a notification.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), createSendIntent(context));
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), createSendIntent(context));
		} else {
			Intent intent = new Intent(context, Receiver.class);
			intent.setAction(context.getPackageName() + ".NOTIFY_SENDJOB");

			PendingIntent notifyIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_SCHEDULER, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), notifyIntent);
		}
	}

	private static PendingIntent createSendIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), SendActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("scheduled", true);
		// Marks the start with the boolean extra scheduled set to true. NEW_TASK allows launching
		// from a non-activity context.
		return PendingIntent.getActivity(context, REQUEST_CODE_RUNNER, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Passing a SendActivity or SendConfigActivity here enables the next-day shift for a time that
	 * has already passed.
	 */
	public static void activateSchedule(Activity act) {
		_activateSchedule(act);
	}
}
