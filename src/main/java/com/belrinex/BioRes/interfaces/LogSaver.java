package com.belrinex.BioRes.interfaces;

/**
 * Lets a result list ask its owning log screen to save after a change.
 */
public interface LogSaver {
	void triggerSave();
}
