package com.belrinex.BioRes.model;

import java.io.Serializable;

/**
 * Intent payload for WebViewActivity's LOAD_URL_FROM_CONFIG task.
 */
public class WebViewConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	public String url;
}
