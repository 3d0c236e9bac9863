/*
 * Turns a String into a zip archive with one entry named "0" that holds the Java-serialized
 * string, and reverses this by reading the first entry and deserializing it. decompress expects
 * exactly what compress writes: an object stream inside the first zip entry. Both methods return
 * null on null input or on any failure, printing the stack trace instead of throwing.
 */
package com.caltetor.pcassist.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * @Description:序列化、压缩和解压缩的工具类
 */
public class DataCompression {

	/** 压缩 */
	public static final byte[] compress(String value) {
		byte[] data = null;
		if (value != null) {
			ByteArrayOutputStream baos = null;
			ZipOutputStream zipOut = null;
			try {
				baos = new ByteArrayOutputStream();
				zipOut = new ZipOutputStream(baos);
				// decompress never checks this name; it only reads whichever entry comes first.
				ZipEntry entry = new ZipEntry("0");
				zipOut.putNextEntry(entry);
				ObjectOutputStream oos = null;
				ByteArrayOutputStream baosTemp = new ByteArrayOutputStream();
				oos = new ObjectOutputStream(baosTemp);
				oos.writeObject(value);
				// The flush pushes the object stream's buffered bytes into baosTemp before they
				// are copied out.
				oos.flush();
				byte[] b = baosTemp.toByteArray();
				zipOut.write(b);
				zipOut.closeEntry();
				data = baos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (zipOut != null) {
						zipOut.close();
					}
				} catch (IOException e) {
				}
				try {
					if (baos != null) {
						baos.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return data;
	}

	/** 解压 */
	public static final Object decompress(byte[] data) {
		Object obj = null;
		if (data != null) {
			ByteArrayOutputStream baos = null;
			ZipInputStream zipIn = null;
			ByteArrayInputStream bais = null;
			try {
				baos = new ByteArrayOutputStream();
				bais = new ByteArrayInputStream(data);
				zipIn = new ZipInputStream(bais);
				zipIn.getNextEntry();
				byte[] buffer = new byte[1024];
				// Reads 1024-byte chunks until read returns -1 at the end of the entry, so the
				// whole entry is in baos before deserializing.
				for (int offset = zipIn.read(buffer); offset != -1; offset = zipIn
						.read(buffer)) {
					baos.write(buffer, 0, offset);
				}
				ByteArrayInputStream bais2 = new ByteArrayInputStream(
						baos.toByteArray());
				ObjectInputStream ois = new ObjectInputStream(bais2);
				// Callers get an Object and must cast it; for data from compress it is a String.
				obj = ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (zipIn != null) {
						zipIn.close();
					}
				} catch (IOException e) {
				}
				try {
					if (bais != null) {
						bais.close();
					}
				} catch (IOException e) {
				}
				try {
					if (baos != null) {
						baos.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return obj;
	}

}
