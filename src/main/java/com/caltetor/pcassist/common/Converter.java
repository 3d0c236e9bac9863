package com.caltetor.pcassist.common;

import com.caltetor.pcassist.tools.MessagePack;

public class Converter {

	/**
	 * Frames a message for the wire: with withLength, a big-endian int length comes before the
	 * bytes; without it, the bytes go as they are.
	 */
	public static byte[] transfer(byte[] data, boolean withLength) {
		if (!withLength)
			return data;
		byte[] frame = new byte[4 + data.length];
		System.arraycopy(MessagePack.intToByteArray(data.length), 0, frame, 0, 4);
		System.arraycopy(data, 0, frame, 4, data.length);
		return frame;
	}
}
