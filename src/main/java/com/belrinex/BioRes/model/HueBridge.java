package com.belrinex.BioRes.model;

public class HueBridge {
	/**
	 * Never null; bridges are looked up by it (Modules.Hue.getBridgeByIP).
	 */
	public final String IP;

	public HueBridge(String IP) {
		this.IP = IP;
	}
}
