/*
 * Holds one shared instance of each feature module as public constants, plus an ordered array of
 * them whose layout depends on App.APP_MODE. Each nested class extends Module and overrides
 * doStuff(activate). Most overrides are empty, while a few change global settings in App or Config
 * when the flag is passed in. Hue keeps the known bridges and the selected index. BatchTestMod
 * adds static helpers that read the current batch from DataSingleton to decide whether a group
 * test uses the photo automat and whether it autoruns sub-tests.
 */
package com.belrinex.BioRes.utils;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.HueBridge;
import com.belrinex.BioRes.model.Module;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.model.TestDataSource;
import com.belrinex.BioRes.model.TestType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;

public class Modules {

	/**
	 * These constants are initialised in textual order before the static block below, so every
	 * named entry in the array built there is already non-null.
	 */
	public static final ClientManagement clientManagement = new ClientManagement();
	public static final Synchronization synchronization = new Synchronization();
	public static final Hue hue = new Hue();
	public static final Send send = new Send();
	public static final Orgon orgon = new Orgon();
	public static final Tests tests = new Tests();
	public static final SplitDBList splitDBs = new SplitDBList();
	public static final Diode diode = new Diode();
	public static final AdvancedSending sendMore = new AdvancedSending();
	public static final Music music = new Music();
	public static final PotenceTest potenceTest = new PotenceTest();
	public static final BatchTestMod batchTest = new BatchTestMod();
	public static final OfflineMode offlineMode = new OfflineMode();
	public static final UserExport userExport = new UserExport();
	public static final ExtraDisplayOptions displayOptions = new ExtraDisplayOptions();
	public static final ResultFilter resultFilter = new ResultFilter();
	public static final PowerPack powerPack = new PowerPack();

	/**
	 * Slot order is fixed: indices 0 to 12 and 15 to 17 hold the same modules in every mode, and
	 * only indices 13 and 14 vary. Slots without a module hold null.
	 */
	private static Module[] mods;

	/**
	 * Returns the shared array itself, so a write by one caller is seen by every later caller.
	 * Callers must skip null entries.
	 */
	public static Module[] getModules() {
		return mods;
	}

	static {
		// the position of the user export module depends on the app mode
		if (20 == App.APP_MODE) {
			// In mode 20, slot 13 stays null and user export sits at index 14. In mode 19 the two
			// swap, and in every other mode both slots stay null.
			mods = new Module[]{tests, send, clientManagement, synchronization, hue, orgon, splitDBs, diode, sendMore, potenceTest, batchTest, offlineMode, music, null, userExport, displayOptions, resultFilter, powerPack};
		} else if (App.APP_MODE == 19) {
			mods = new Module[]{tests, send, clientManagement, synchronization, hue, orgon, splitDBs, diode, sendMore, potenceTest, batchTest, offlineMode, music, userExport, null, displayOptions, resultFilter, powerPack};
		} else {
			mods = new Module[]{tests, send, clientManagement, synchronization, hue, orgon, splitDBs, diode, sendMore, potenceTest, batchTest, offlineMode, music, null, null, displayOptions, resultFilter, powerPack};
		}
	}

	/// ########## Clients ##########
	public static class ClientManagement extends Module { // client module
		@Override
		protected void doStuff(boolean activate) {
			// Only activation raises the limit to 1000. Deactivation leaves App.MAX_USERS at
			// whatever value it had.
			if (activate)
				App.MAX_USERS = 1000;
		}
	}

	public static class Synchronization extends Module { // synchronization module
		@Override
		protected void doStuff(boolean activate) {
		}
	}

	public static class Hue extends Module { // hue Module
		/**
		 * -1 means no bridge is chosen, and isHueReady treats any non-negative index as ready.
		 */
		public byte selected_bridge = -1;
		public ArrayList<HueBridge> bridges = new ArrayList<>();

		@Override
		protected void doStuff(boolean activate) {

		}

		public boolean isHueReady() {
			return selected_bridge >= 0;
		}

		public HueBridge getBridgeByIP(String IP) {
			// Linear search comparing each bridge's IP with equals. The first match wins, and null
			// means no bridge has that address.
			for (byte a = 0; a < bridges.size(); a++) {
				if (bridges.get(a).IP.equals(IP)) {
					return bridges.get(a);
				}
			}
			return null;
		}
	}

	public static class Send extends Module { // send module
		@Override
		protected void doStuff(boolean activate) {

		}
	}

	public static class Orgon extends Module {
		@Override
		protected void doStuff(boolean activate) {

		}
	}

	public static class Tests extends Module { // tests module
		@Override
		protected void doStuff(boolean activate) {
		}
	}

	public static class SplitDBList extends Module { // splitDBs Module
		@Override
		protected void doStuff(boolean activate) {

		}
	}

	public static class Diode extends Module { // diode Module
		@Override
		protected void doStuff(boolean activate) {
			// Only deactivation acts here, resetting Config.source to FOTO. Activation leaves the
			// chosen source unchanged.
			if (!activate) {
				Config.source = TestDataSource.FOTO;
			}
		}
	}

	public static class AdvancedSending extends Module { // sendMore Module
		public ArrayList<SendOptions> options = new ArrayList<>();

		@Override
		protected void doStuff(boolean activate) {

		}
	}

	public static class Music extends Module {

		@Override
		protected void doStuff(boolean activate) {

		}
	}

	public static class PotenceTest extends Module { // potenceTest
		@Override
		protected void doStuff(boolean activate) {
		}
	}

	public static class BatchTestMod extends Module { // batch test module
		@Override
		protected void doStuff(boolean activate) {
		}

		/**
		 * Walks the batch's DB IDs in order and stops at the first DB with a constant result
		 * count, which returns true. It also stops at the first ID DataSingleton cannot resolve,
		 * which is logged. Example: for IDs [3, 9, 5] where 9 is missing and 5 is constant, the
		 * result is false, because the loop breaks at 9 before reaching 5.
		 */
		public static boolean testHasConstResultCount(BatchTest BT) {
			boolean hasCount = false;
			for (byte a = 0; a < BT.getDBs().length; a++) {
				DB d = DataSingleton.get().getDBbyID(BT.getDBs()[a]);
				if (d == null) {
					DebugUtility.logError("DB with ID " + BT.getDBs()[a] + " not found!");
					break;
				} else if (d.hasConstResultCount()) {
					hasCount = true;
					break;
				}
			}
			return hasCount;
		}
	
		/* Fotoautomat */
		public static boolean useAutoFoto(BaseActivity A) {
			//check is this the first BatchTest of a BatchGroup
			final short testIndex = A.getIntent().getShortExtra("testIndex", (short)-1);
			// A test counts as first only at index 0 with no auto sub-tests collected yet. A
			// missing testIndex extra defaults to -1 and is never first.
			final boolean isFirstBatch = (testIndex == 0 && DataSingleton.get().autoSubTests.isEmpty());
	
			// True for group tests after the first one when bit value 1 of the current batch's
			// type is set. For example, type 3 sets it and type 2 does not.
			return ((A.getTestType() == TestType.GROUP) && !isFirstBatch &&
					(DataSingleton.get().batches[DataSingleton.get().currentBatch].getType() & 1) > 0);
		}
	
		/* Autorun */
		public static boolean autorunSubTests(BaseActivity A) {
			// Uses the same group check as useAutoFoto but tests bit value 2 and has no
			// first-batch exception. Type 2 or 3 enables autorun, type 1 does not.
			return ((A.getTestType() == TestType.GROUP) &&
				(DataSingleton.get().batches[DataSingleton.get().currentBatch].getType() & 2) > 0);
		}
	}

	public static class OfflineMode extends Module { // offline mode module
		/**
		 * Matches whole names such as DB_12.json: the literal prefix DB_, one or more digits, then
		 * the .json suffix.
		 */
		public final static Pattern DB_CACHE_PATTERN = Pattern.compile("^DB_\\d+\\.json$");

		@Override
		protected void doStuff(boolean activate) {
			// Deactivating while offline clears the flag and persists the config. A failed save is
			// only logged, so the in-memory flag and the saved file can then disagree.
			if (!activate && Config.offline) {
				Config.offline = false;
				try {
					IO_Util.saveConfig(FlowController.currentActivity);
				} catch (JSONException | IOException e) {
					e.printStackTrace();
					DebugUtility.logException(e);
				}
			}
		}
	}

	public static class UserExport extends Module { // user export module
		@Override
		protected void doStuff(boolean activate) {
		}
	}

	public static class ExtraDisplayOptions extends Module { // extra display options module

		@Override
		protected void doStuff(boolean activate) {
		}
	}

	public static class ResultFilter extends Module { // Filter Types of results

		@Override
		protected void doStuff(boolean activate) {

		}
	}

	public static class PowerPack extends Module { // PowerPack
		@Override
		protected void doStuff(boolean activate) {
			// Only modes 16 and 15 tie the quick test to this module: activation sets
			// App.quickTestID to 6215 and deactivation sets it to 0. Other modes leave the field
			// untouched.
			if (App.APP_MODE == 16 || App.APP_MODE == 15)
				App.quickTestID = (short) (activate ? 6215 : 0);
		}
	}


}
