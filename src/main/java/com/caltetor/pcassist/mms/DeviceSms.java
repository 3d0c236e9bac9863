package com.caltetor.pcassist.mms;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

public class DeviceSms {

	private static final Uri SMS_URI = Uri.parse("content://sms");

	/**
	 * Deletes content://sms/<id>; returns the number of rows removed.
	 */
	public static int delete(Context context, long id) {
		return context.getContentResolver().delete(ContentUris.withAppendedId(SMS_URI, id), null, null);
	}
}
