/*
 * Serializable, immutable pair of a user ID and a job index; the constructor takes the user ID
 * first.
 */
package com.belrinex.BioRes.model;

import java.io.Serializable;

public class ReSendSpecs implements Serializable {
	private static final long serialVersionUID = 1L;
	public final int jobIndex;
	public final int userID;
	
	public ReSendSpecs(int userID, int jobPosition) {
		jobIndex = jobPosition;
		this.userID = userID;
	}
}
