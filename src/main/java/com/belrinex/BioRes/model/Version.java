package com.belrinex.BioRes.model;

/**
 * An app version name such as "1.2.3", split into its numeric parts.
 */
public class Version {
	private final int[] parts;

	public Version(String versionName) {
		String[] split = versionName == null ? new String[0] : versionName.split("\\.");
		parts = new int[split.length];
		for (int i = 0; i < split.length; i++) {
			// Only the leading digits count, so "3-beta" gives 3 and a part without digits gives 0.
			String digits = split[i].replaceAll("^(\\d*).*$", "$1");
			try {
				parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
			} catch (NumberFormatException e) {
				parts[i] = 0;
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append('.');
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
