/*
 * Receives broadcasts but acts on none, since both its constructor and onReceive are empty.
 */
package com.caltetor.pcassist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {

	public SmsReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
