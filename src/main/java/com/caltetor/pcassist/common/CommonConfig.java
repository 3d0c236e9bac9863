package com.caltetor.pcassist.common;

import com.caltetor.pcassist.phone.Iphone;

/**
 * Process-wide settings shared between the activities, the service and the PC handlers.
 */
public class CommonConfig {
	// Screen size in pixels and the screen layout flags, recorded by WakeLocker.
	public static int screen_width = 0;
	public static int screen_height = 0;
	public static int screenLayout = 0;

	public static boolean KEEP_SERVICE_RUNNING = false;
	public static boolean is_screen_on = true;

	/**
	 * 0 when the phone class names no SIM column for SMS rows; set with phone at application start.
	 */
	public static int PHONE_TYPE = 0;
	public static Iphone phone = null;
}
