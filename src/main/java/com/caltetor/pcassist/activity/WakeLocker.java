/*
 * Wakes the device and stores the screen width, height and layout in CommonConfig, then finishes
 * at once. The wake lock is released three seconds after destruction.
 */
package com.caltetor.pcassist.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.caltetor.pcassist.common.CommonConfig;

/**
 * Wakes the screen, records the display metrics and releases the wake lock
 * shortly after finishing.
 */
public class WakeLocker extends Activity {
	private PowerManager.WakeLock wakeLock = null;

	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock
			// is acquired.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					this.getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		CommonConfig.screen_width = dm.widthPixels;
		CommonConfig.screen_height = dm.heightPixels;
		CommonConfig.screenLayout = getResources().getConfiguration().screenLayout;

		acquireWakeLock();
		// Finishing right away leads to onDestroy, which schedules the release of the lock that
		// was just taken.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The delay is in milliseconds, so the screen stays awake for about three seconds after
		// finishing.
		int screenOffTimeoutDB = 3000;

		// release the wake lock after a short delay
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// This lock is on the Runnable itself, not on the activity.
				synchronized (this) {
					releaseWakeLock();
				}
			}
		}, screenOffTimeoutDB);

	}
}
