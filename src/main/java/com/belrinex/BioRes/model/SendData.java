package com.belrinex.BioRes.model;

import java.io.Serializable;

/**
 * Intent payload of a send. The colour arrays start empty, never null, because SendActivity reads
 * their lengths.
 */
public class SendData implements Serializable {
	private static final long serialVersionUID = 1L;
	public int[] sendColors = new int[0]; // ARGB
	public int[] preColors = new int[0]; // played once before the send colours
	public int[] postColors = new int[0]; // played once after the time is up
	/**
	 * null means no breaks; otherwise [1] is the sending period in ms and [2] the pause in ms.
	 */
	public int[] interrupt = null;
	public short sendOffset = 0; // leading send colours skipped for an object send
	public String URLforDeniedPermission = null;
}
