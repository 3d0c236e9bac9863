/*
 * Stand-in for the analytics service's configuration class (not part of this project). The app only
 * asks it to encrypt what it would report; this stand-in records the flag and reports nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {
	private static boolean encrypt = false;

	public static void enableEncrypt(boolean enable) {
		encrypt = enable;
	}
}
