/*
 * IOException subtype that carries only a message and a distinct type.
 */
package com.belrinex.BioRes.model;

import java.io.IOException;

public class OutOfStorageException extends IOException {
	private static final long serialVersionUID = 1L;

	public OutOfStorageException(String message) {
		super(message);
	}

}
