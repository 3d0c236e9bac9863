/*
 * Maps a path's extension, compared upper-case, to an integer type code through a static table.
 * Every code between the first and last image codes counts as an image.
 */
package com.caltetor.pcassist.file;

import java.util.HashMap;
import java.util.Locale;

/**
 * Media file types by file extension, numbered as Android's media scanner numbers them.
 */
public class ExtendMediaFile {

	public static final int FILE_TYPE_UNKNOWN = 0;
	public static final int FILE_TYPE_JPEG = 31;
	public static final int FILE_TYPE_GIF = 32;
	public static final int FILE_TYPE_PNG = 33;
	public static final int FILE_TYPE_BMP = 34;
	public static final int FILE_TYPE_WBMP = 35;
	public static final int FILE_TYPE_WEBP = 36;
	/**
	 * The image test relies on the image types being contiguous, 31 to 36, so any new image type
	 * must fall inside that range.
	 */
	private static final int FIRST_IMAGE_FILE_TYPE = FILE_TYPE_JPEG;
	private static final int LAST_IMAGE_FILE_TYPE = FILE_TYPE_WEBP;

	public static class MediaFileType {
		public final int fileType;

		MediaFileType(int fileType) {
			this.fileType = fileType;
		}
	}

	private static final HashMap<String, Integer> sFileTypeMap = new HashMap<String, Integer>();
	static {
		sFileTypeMap.put("JPG", FILE_TYPE_JPEG);
		sFileTypeMap.put("JPEG", FILE_TYPE_JPEG);
		sFileTypeMap.put("GIF", FILE_TYPE_GIF);
		sFileTypeMap.put("PNG", FILE_TYPE_PNG);
		sFileTypeMap.put("BMP", FILE_TYPE_BMP);
		sFileTypeMap.put("WBMP", FILE_TYPE_WBMP);
		sFileTypeMap.put("WEBP", FILE_TYPE_WEBP);
	}

	/**
	 * Never null: a path without a known extension gives FILE_TYPE_UNKNOWN.
	 */
	public static MediaFileType getFileType(String path) {
		int dot = path.lastIndexOf('.');
		// Only the text after the last dot counts: "a.tar.JPG" gives JPEG, while "photo" (no dot)
		// or "x." (empty extension) gives unknown. Locale.ROOT keeps the upper-casing independent
		// of the device language.
		Integer type = dot < 0 ? null : sFileTypeMap.get(path.substring(dot + 1).toUpperCase(Locale.ROOT));
		return new MediaFileType(type == null ? FILE_TYPE_UNKNOWN : type);
	}

	public static boolean isImageFile(String path) {
		int fileType = getFileType(path).fileType;
		// Unknown is 0, which is below 31, so unmapped paths are never images. For example,
		// "b.png" gives 33, inside 31 to 36.
		return fileType >= FIRST_IMAGE_FILE_TYPE && fileType <= LAST_IMAGE_FILE_TYPE;
	}
}
