/*
 * Tests StartActivity without network. Its start button opens SelectUserActivity with the
 * user-type choice shown. Pressing start also saves Config.skipIntro, so a later start read from
 * the saved config goes straight to user selection. The imprint button opens WebViewActivity with
 * its own id as the task.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.utils.IO_Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Before
	public void noNetwork() {
		ServiceRule.noNetwork();
		// Each test begins with the intro not skipped.
		Config.skipIntro = false;
	}

	@Test
	public void introGoesOnToUserForm() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.btn_start).performClick();

		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(SelectUserActivity.class.getName(), next.getComponent().getClassName());
		SelectUserActivity select = Robolectric.buildActivity(SelectUserActivity.class, next).setup().get();
		// app mode 20 supports user types: the type choice comes first, and the name field is there
		assertEquals(View.VISIBLE, select.findViewById(R.id.rg_userType).getVisibility());
		assertNotNull(select.findViewById(R.id.et_firstname));
	}

	@Test
	public void theNextStartSkipsTheIntro() {
		Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.btn_start).performClick();
		// Clearing the flag in memory leaves the saved config as the only way the next start can
		// skip the intro.
		Config.skipIntro = false;
		IO_Util.loadConfig(RuntimeEnvironment.getApplication()); // the next start reads the saved config
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(SelectUserActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readingButtonOpensItsPage() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.btn_imprint).performClick();
		Intent web = shadowOf(start).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The button's id travels as the "task" extra, which WebViewActivity uses to choose its
		// page.
		assertEquals(R.id.btn_imprint, web.getIntExtra("task", 0));
	}
}
