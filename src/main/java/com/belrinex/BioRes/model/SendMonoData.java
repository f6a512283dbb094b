package com.belrinex.BioRes.model;

/**
 * Send data for MONO mode, where the whole screen shows one colour at a time.
 */
public class SendMonoData extends SendData {
	private static final long serialVersionUID = 1L;
	public short delay = 0; // ms between colour changes
}
