package com.caltetor.pcassist.mms;

import android.content.ContentUris;
import android.content.Context;
import android.provider.Telephony.Sms;

public class DeviceSms {

	/**
	 * Deletes content://sms/<id>; returns the number of rows removed.
	 */
	public static int delete(Context context, long id) {
		return context.getContentResolver().delete(ContentUris.withAppendedId(Sms.CONTENT_URI, id), null, null);
	}
}
