package com.belrinex.BioRes.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

/** The stored state the jobs rest on: checklists per user, their metadata, job files, the config. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final User anna = new User(1, User.Type.HUMAN, "Anna", "Muster");
	private final User ben = new User(2, User.Type.HUMAN, "Ben", "Muster");

	@Before
	public void reset() {
		DataSingleton.get().currentUser = null;
		DataSingleton.get().clearCheckList();
	}

	private static Result result(int dbID, int itemID) {
		return new Result(dbID, itemID, "Eintrag " + itemID, "", "Text", "", "", "", "", true, false, "", null, null,
				"", "", null, new Date());
	}

	@Test
	public void checkListsArePerUserAndIndexAndSurviveTheCache() {
		DataSingleton data = DataSingleton.get();
		data.currentUser = anna;
		data.addToCheckList((byte) 1, new Result[] { result(5, 1), result(5, 2) });
		data.addToCheckList((byte) 1, new Result[] { result(5, 2), result(6, 2) }); // 5/2 is there already
		assertEquals(3, data.getLength((byte) 1));
		assertEquals(0, data.getLength((byte) 2));

		data.currentUser = ben;
		data.clearCheckList();
		assertEquals(0, data.getLength((byte) 1));

		data.currentUser = anna;
		data.clearCheckList(); // drops only the cache
		assertEquals(3, data.getLength((byte) 1));

		data.clearCheckList((byte) 1); // empties the stored list too
		data.clearCheckList();
		assertEquals(0, data.getLength((byte) 1));
	}

	@Test
	public void checkListMetaFollowsTheCurrentUserAndIsDeletedWithTheUser() throws Exception {
		DataSingleton.get().currentUser = anna;
		assertNull(IO_Util.getCheckListConfig((byte) 1, ctx));
		SendConfig conf = SendConfig.parse(new JSONObject("{\"L\":\"600\",\"i\":\"0\",\"r\":\"1\",\"t\":\"0\",\"m\":\"GRID\"}"));
		IO_Util.updateCheckListMeta(anna.getID(), (byte) 1, ctx, 0, conf);
		DataSingleton.get().addToCheckList((byte) 1, new Result[] { result(5, 1) });

		assertEquals(SendMode.GRID, IO_Util.getCheckListConfig((byte) 1, ctx).mode);
		DataSingleton.get().currentUser = ben;
		assertNull(IO_Util.getCheckListConfig((byte) 1, ctx));

		assertTrue(IO_Util.deleteChecklists(ctx, anna.getID()));
		assertNull(IO_Util.getCheckListMetaData(anna.getID(), (byte) 1, ctx));
		assertEquals(0, IO_Util.loadCheckList(anna.getID(), (byte) 1, ctx).length);
	}

	@Test
	public void jobFilesAreFoundByUserAndKeepTheNewestLast() throws Exception {
		int[] colors = { 0xFFFF0000 };
		RepetitionJob first = RepetitionJob.getNewOneTimeJob(10, colors, new int[0], new int[0], new Result[] { result(5, 1) }, SendMode.BOX);
		RepetitionJob second = RepetitionJob.getNewOneTimeJob(20, colors, new int[0], new int[0], new Result[] { result(5, 2) }, SendMode.MONO);
		assertNull(IO_Util.addJob(first, 7, ctx));
		assertNull(IO_Util.addJob(second, 7, ctx));
		// a log file beside them is no job file
		FS_Utility.filePutContentExternal("[]", IO_Util.generateLogFilename(7), false, ctx);

		File[] files = IO_Util.getJobFiles(ctx);
		assertEquals(1, files.length);
		assertEquals("7", files[0].getName().split("_")[0]);
		RepetitionJob[] jobs = IO_Util.getJobs(ctx, 7, true);
		assertEquals(2, jobs.length);
		assertEquals(SendMode.MONO, jobs[1].getMode());
		assertArrayEquals(new int[] { 2 }, jobs[1].getResultIDs());
		assertEquals(0, IO_Util.getJobs(ctx, 8, true).length);
	}

	@Test
	public void moduleStateAndSettingsComeBackFromTheConfigFile() throws Exception {
		assertFalse(Modules.music.isActivated()); // unpaid until the service says otherwise
		long expiry = System.currentTimeMillis() + 3L * 24 * 3600 * 1000;
		Modules.music.setState(true, true, false, expiry);
		Config.skipIntro = true;
		IO_Util.saveConfig(ctx);

		Modules.music.setState(false, true, false, 0);
		Config.skipIntro = false;
		IO_Util.loadConfig(ctx);
		assertTrue(Config.skipIntro);
		assertTrue(Modules.music.isActivated());
		assertTrue(Modules.music.runsOutSoon());
		Modules.music.setState(false, true, false, 0);
		Config.skipIntro = false;
	}
}
