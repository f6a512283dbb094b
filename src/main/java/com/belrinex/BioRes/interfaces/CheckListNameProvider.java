package com.belrinex.BioRes.interfaces;

/**
 * Source of checklist names: the current user (individual names) or the global Config.
 */
public interface CheckListNameProvider {
	/**
	 * Never null; "" means unnamed, and the caller then uses the numbered label.
	 */
	String getCheckListName(byte index);

	/**
	 * Renames a checklist. Implementations store the change themselves, because the caller does
	 * not save afterwards.
	 */
	void setAlias(String name, byte index);
}
