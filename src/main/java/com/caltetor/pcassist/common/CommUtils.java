/*
 * Static helpers that need no caller context. Each one that touches Android takes its context from
 * GlobalApplication, so code holding no context of its own can use them.
 */
package com.caltetor.pcassist.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.caltetor.pcassist.main.GlobalApplication;

public class CommUtils {

	public static boolean isEmpty(String str) {
		// Null and "" both count as empty, but a whitespace-only string does not.
		return str == null || str.length() == 0;
	}

	/**
	 * Shows a short toast on the application context; callable from any thread.
	 */
	public static void sendToast(final String text) {
		// The handler is bound to the main looper, so a background thread can call this and the
		// toast is still made and shown on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GlobalApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The versionName of the manifest, or "" when it can't be read.
	 */
	public static String getVerionName() {
		Context context = GlobalApplication.getAppContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static void setClipbroad(String text) {
		ClipboardManager clipboard = (ClipboardManager) GlobalApplication.getAppContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip gets a null label and replaces whatever the primary clip held before.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}
}
