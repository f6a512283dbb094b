/*
 * Enumerates the eight kinds of test the app distinguishes.
 */
package com.belrinex.BioRes.model;

public enum TestType {
	SELF, OBJECT, QUICK, LIGHT, ORGON, MUSIC, GROUP, PARAMS
}
