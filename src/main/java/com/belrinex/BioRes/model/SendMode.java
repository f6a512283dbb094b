package com.belrinex.BioRes.model;

/**
 * Output modes of a send. The names are persisted (RepetitionJob, SendConfig), so they must not
 * change.
 */
public enum SendMode {
	BOX, GRID, FULL, CALIBRATE, MONO, ORGON
}
