/*
 * Security framework choices; MSTRSecurityHandler always reports Default.
 */
package com.ralrerix.android.utils;

public enum SecurityFramework {
	Default ,
	AirWatch,
}
