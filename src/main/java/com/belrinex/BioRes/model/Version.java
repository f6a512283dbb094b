package com.belrinex.BioRes.model;

/**
 * An app version name such as "1.2.3".
 */
public class Version {
	public Version(String versionName) {
	}
}
