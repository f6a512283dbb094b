/*
 * Checks that Receiver restores the night alarm after a boot. Without jobs the boot broadcast
 * schedules nothing. Later a paid state with a 21:30 night start and a job file are saved. The
 * in-memory state is then reset to unpaid and 22:00, and App.onCreate runs again. The next boot
 * broadcast must schedule the alarm at 21:30, which only the saved files can supply.
 */
package com.belrinex.BioRes.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.Time;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	@Test
	public void afterBootTheAlarmIsSetAgainAtTheSavedNightStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The explicit class sends the broadcast straight to Receiver.
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, Receiver.class);
		app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no jobs, no alarm", alarms.getNextScheduledAlarm());

		// a paid account's saved state and a job file, found by the fresh process after a reboot
		Modules.clientManagement.setState(true, true, false, 0);
		Modules.send.setState(true, true, false, 0);
		Config.startNight = new Time(21, 30);
		IO_Util.saveConfig(app);
		// A job file for id 3 is created; its content is an empty array.
		FS_Utility.filePutContentExternal("[]", IO_Util.getJobFilename(3), false, app);
		// Resetting here makes the alarm's time depend only on what onCreate reads back from the
		// saved files.
		ServiceRule.unpaid();
		Config.startNight = new Time(22, 0);
		((App) app).onCreate();

		app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms.getNextScheduledAlarm().getTriggerAtMs());
		// Hour and minute are compared as minutes of the day: 21 * 60 + 30 = 1290.
		assertEquals(21 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		// Static module state and the night start outlive this test, so both are put back to
		// unpaid and 22:00.
		ServiceRule.unpaid();
		Config.startNight = new Time(22, 0);
	}
}
