/*
 * Builds short random ids from a random UUID and decodes Base64 text as UTF-8.
 */
package com.caltetor.pcassist.networkUtil;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.UUID;

public class SocketUUID {
	private final static String ENCODING = "UTF-8";
	private final static int guidSize = 25;

	@SuppressLint("DefaultLocale")
	public static String randomUUID() {
		String guid = null;
		try {
			UUID uuid = UUID.randomUUID();
			guid = uuid.toString().toUpperCase();
			Random random = new Random(System.currentTimeMillis());
			// A UUID string is 36 characters, so the range is 11 and start falls in 0..10.
			// Example: k = -23 gives -23 % 11 = -1, so start is 1 and the id is characters 1 to 25
			// of the upper-case UUID, hyphens included.
			int randomRange = guid.length() - guidSize;
			int k = random.nextInt();
			int start = Math.abs(k % randomRange);
			guid = guid.substring(start, start + guidSize);
		} catch (Exception ex) {
		}
		return guid;
	}

	public static String decode(String data) throws UnsupportedEncodingException {
		byte[] b = Base64.decode(data.getBytes(ENCODING), 0);
		return new String(b, ENCODING);
	}

}
