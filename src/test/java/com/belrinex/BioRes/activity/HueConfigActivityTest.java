/*
 * Drives the light test from the main screen through bridge set-up. With the hue module on and no
 * bridge, the light button's dialog leads to HueConfigActivity. There, adding an IP and picking it
 * in the list makes the module ready and writes the bridges and the selected index to the config
 * file. A second click on the light button then starts the test directly with TestType.LIGHT.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Modules;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HueConfigActivityTest {
	/**
	 * Modules.hue and DataSingleton are static and outlive each test, so the module is switched
	 * off, the selection set to -1, the bridge list emptied and the session cleared here.
	 */
	@After
	public void noBridge() {
		Modules.hue.setState(false, true, false, 0);
		Modules.hue.selected_bridge = -1;
		Modules.hue.bridges.clear();
		DataSingleton.get().SID = "";
	}

	@Test
	public void bridgeMakesLightReady() throws Exception {
		Config.offline = false;
		Modules.hue.setState(true, true, false, 0);
		DataSingleton.get().SID = "session";
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// no bridge yet: the choice between light and display; "light" opens the set-up
		main.findViewById(R.id.btn_lightTest).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HueConfigActivity hue = Robolectric.buildActivity(HueConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		((TextView) hue.findViewById(R.id.et_bridgeIP)).setText("127.0.0.20");
		hue.findViewById(R.id.btn_addBridge).performClick();
		((ListView) hue.findViewById(R.id.lv_items)).performItemClick(null, 0, 0);
		// Clicking row 0 selects the bridge just added, so the saved config must list it first and
		// keep 0 as the selected index.
		assertTrue(Modules.hue.isHueReady());
		JSONObject saved = new JSONObject(FS_Utility.fileGetContent("config", hue, false));
		assertEquals("127.0.0.20", saved.getJSONArray("hueBridges").getString(0));
		assertEquals(0, saved.getInt("hueSelected"));

		// with the bridge the light test starts at once
		main.findViewById(R.id.btn_lightTest).performClick();
		Intent light = shadowOf(main).getNextStartedActivity();
		assertEquals(TestType.LIGHT, light.getSerializableExtra("test_type"));
	}
}
