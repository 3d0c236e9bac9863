/*
 * Captures the screen into a PNG file on external storage through a native library that is loaded
 * once, when the class is first used. startCaptureScreen picks a path that does not exist yet and
 * passes it to the native method. It returns that path, or null when storage is not mounted or no
 * free name is found.
 */
package com.android.ScreenCap;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ScreenCapNative {
	private static final String TAG_STRING = "ScreenCapNative";

	static {
		try {
			SecurityManager securityManager = System.getSecurityManager();
			if (securityManager != null) {
				securityManager.checkLink("screencapjni");
			}
			Runtime.getRuntime().loadLibrary("screencapjni");
		}
		catch (Exception e) {
			// A failure to load the library is only logged, so the class still initializes.
			Log.v(TAG_STRING, e.toString());
		}
	}

	public static String startCaptureScreen() {
		String file_name = getUniqueFileName();
		if (file_name != null) {
			// The native capture runs only when a path was found.
			nativeCaptureScreen(file_name);
		}
		return file_name;
	}

	private static String getUniqueFileName() {
		File file = null;
		if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
			file = createUniqueFile(Environment.getExternalStorageDirectory(), "ScreenCap.PNG");
		}
		return (file != null) ? file.getAbsolutePath(): null;
	}

	private static File createUniqueFile(File directory, String filename) {
		File file = new File(directory, filename);
		// Example: if ScreenCap.PNG exists, the format becomes "ScreenCap-%d.PNG", and the loop
		// tries ScreenCap-2.PNG, ScreenCap-3.PNG and so on, returning the first name that is
		// missing.
		if ( file.exists() ) {
			String format = null;
			int index = filename.lastIndexOf('.');
			if (index != -1) {
				String name = filename.substring(0, index);
				String extension = filename.substring(index);
				format = name + "-%d" + extension;
			}
			else {
				format = filename + "-%d.PNG";
			}

			for ( int i = 2; i < Integer.MAX_VALUE; i++ ) {
				file = new File(directory, String.format(format, i));
				if ( !file.exists() ) {
					return file;
				}
			}
			return null;
		}
		return file;
	}

	private static native void nativeCaptureScreen(String file_name);
}
