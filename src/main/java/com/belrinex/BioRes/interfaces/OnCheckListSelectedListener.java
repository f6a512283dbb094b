package com.belrinex.BioRes.interfaces;

/**
 * Receives the index of the checklist picked in PopupController.showCheckListsDialog.
 */
public interface OnCheckListSelectedListener {
	void onListSelected(byte listIndex);
}
