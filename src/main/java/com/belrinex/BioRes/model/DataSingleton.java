package com.belrinex.BioRes.model;

import android.content.Context;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Process-wide session state. It is used from background threads too.
 */
public class DataSingleton {
	private static final DataSingleton instance = new DataSingleton();
	/** The most checklists an app mode has (Features.getMaxChecklists), each with a name. */
	public static final byte MAX_CHECKLISTS = 7;

	public User currentUser = null;
	public String SID = ""; // "" = not logged in
	public short userCredits = 0;
	public short currentBatch = -1; // -1 = no batch running
	public BatchTest[] batches = new BatchTest[0];
	public Group currentGroup = null;
	public ArrayList<Integer> autoSubTests = new ArrayList<>(); // queued sub-tests of a batch group
	public HashMap<Integer, JSONObject> testValues = new HashMap<>(); // by user id
	public long testID = 0;
	public String subHeadTestStd = "";
	public String extraText = "";
	public boolean mali = false;
	public boolean uta = false;
	/**
	 * Break table, filled by the login: each row is {send duration in s, sending period in ms,
	 * pause in ms}.
	 */
	public int[][] interruptions = new int[0][];

	private DB[] dbs = new DB[0];
	private byte currentChecklist = 0;
	// checklist cache of the user cacheUserID, per index; null = not loaded
	private final Result[][] checkLists = new Result[MAX_CHECKLISTS][];
	private int cacheUserID = 0;

	private DataSingleton() {
	}

	public static DataSingleton get() {
		return instance;
	}

	public DB[] getDBs() {
		return dbs;
	}

	public void setDBs(DB[] dbs) {
		this.dbs = dbs == null ? new DB[0] : dbs;
	}

	/**
	 * null when the id is unknown.
	 */
	public DB getDBbyID(int id) {
		for (DB db : dbs) {
			if (db.getID() == id) return db;
		}
		return null;
	}

	public void clearDBSelection() {
		for (DB db : dbs) {
			db.setSelected(false);
		}
	}

	/**
	 * The row for this send duration (seconds), or null when it has no breaks.
	 */
	public int[] getInterruptionByDuration(int seconds) {
		for (int[] row : interruptions) {
			if (row[0] == seconds) return row;
		}
		return null;
	}

	public byte getCurrentChecklist() {
		return currentChecklist;
	}

	public void setCurrentChecklist(byte index) {
		currentChecklist = index;
	}

	/**
	 * The items of checklist index of the current user; never null.
	 */
	public synchronized Result[] getCheckListItems(byte index) {
		if (currentUser == null) return new Result[0];
		if (currentUser.getID() != cacheUserID) {
			clearCheckList();
			cacheUserID = currentUser.getID();
		}
		if (checkLists[index] == null) {
			checkLists[index] = IO_Util.loadCheckList(currentUser.getID(), index, App.getContext());
		}
		return checkLists[index];
	}

	public int getLength(byte index) {
		return getCheckListItems(index).length;
	}

	/**
	 * Drops the cached lists; the stored lists stay.
	 */
	public synchronized void clearCheckList() {
		Arrays.fill(checkLists, null);
	}

	/**
	 * Empties checklist index of the current user, including its stored copy.
	 */
	public synchronized void clearCheckList(byte index) {
		if (currentUser == null) return;
		getCheckListItems(index);
		checkLists[index] = new Result[0];
		save(index);
	}

	/**
	 * Appends the items that are not in the list yet (same DB and item id) and saves the list.
	 */
	public synchronized void addToCheckList(byte index, Result[] items) {
		if (currentUser == null) return;
		ArrayList<Result> list = new ArrayList<>(Arrays.asList(getCheckListItems(index)));
		for (Result item : items) {
			if (indexOf(list, item) < 0) list.add(item);
		}
		checkLists[index] = list.toArray(new Result[0]);
		save(index);
	}

	/**
	 * Removes the items (same DB and item id) from the list and saves the list.
	 */
	public synchronized void removeFromCheckList(byte index, Result[] items) {
		if (currentUser == null) return;
		ArrayList<Result> list = new ArrayList<>(Arrays.asList(getCheckListItems(index)));
		for (Result item : items) {
			int i = indexOf(list, item);
			if (i >= 0) list.remove(i);
		}
		checkLists[index] = list.toArray(new Result[0]);
		save(index);
	}

	/**
	 * The position of the entry with the same DB and item id, -1 when there is none.
	 */
	private static int indexOf(ArrayList<Result> list, Result item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getDbID() == item.getDbID() && list.get(i).getItemID() == item.getItemID()) return i;
		}
		return -1;
	}

	private void save(byte index) {
		Context ctx = App.getContext();
		try {
			IO_Util.saveCheckList(currentUser.getID(), index, checkLists[index], ctx);
		} catch (IOException e) {
			DebugUtility.logException(e);
		}
	}
}
