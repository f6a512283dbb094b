package com.belrinex.BioRes.interfaces;

/**
 * Marker for activities whose run may be interrupted (implemented by SendActivity).
 */
public interface UnstableActivity {
}
