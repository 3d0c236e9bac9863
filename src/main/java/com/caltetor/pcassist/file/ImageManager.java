/*
 * Connects the device's MediaStore image tables and the image files on storage to a PC client over
 * a binary socket protocol. Request handlers read a socket id, and sometimes an image id or a
 * path, from the DataInputStream. Each reply starts with a header that carries a command code and
 * that socket id. List replies are MessagePack records grouped into packs of about 48 KB, and file
 * replies are length-prefixed chunks. The checkMount pass runs on one thread per storage root and
 * brings thumbnail and image rows in line with the files on disk, making missing thumbnails and
 * sending change notices through sendUpdatedNotify. Paths are converted between their database
 * form and their on-disk form by escapedPathToDB and dbPathToEscaped, which share a symlink pair
 * that is looked up once and cached.
 */
package com.caltetor.pcassist.file;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.caltetor.pcassist.common.SDCardInfo;
import com.caltetor.pcassist.common.SDCardUtil;
import com.caltetor.pcassist.common.StorageStatus;
import com.caltetor.pcassist.main.GlobalApplication;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static; the only shared mutable state is the symlink cache below, which is read
 * and written without locking.
 */
public class ImageManager {

	/**
	 * Read size for pullFile: each chunk sent to the PC holds at most 32768 bytes.
	 */
	private static final int BUFFER_SIZE = 0x8000;
	/**
	 * Chunk size for pullThumbnilFile, 16384 bytes, so a compressed thumbnail of 20000 bytes goes
	 * out as chunks of 16384 and 3616.
	 */
	private static final int IMAGE_BUFFER_SIZE = 0x4000;
	/**
	 * Column order matters: updateDatabase reads column 0 as the thumbnail row id.
	 */
	static final String[] THUMB_PROJECTION = new String[] { BaseColumns._ID,
			MediaStore.Images.Thumbnails.DATA,
			MediaStore.Images.Thumbnails.IMAGE_ID,
			MediaStore.Images.Thumbnails.KIND,
			MediaStore.Images.Thumbnails.WIDTH,
			MediaStore.Images.Thumbnails.HEIGHT };
	/**
	 * Columns read by getImagesInfo; the path and id lookups reuse this projection even when they
	 * need only _ID or DATA.
	 */
	static final String[] IMAGES_PROJECTION = new String[] { BaseColumns._ID,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.SIZE,
			MediaStore.Images.Media.DATE_ADDED,
			MediaStore.Images.Media.DATE_MODIFIED};
	/**
	 * Pack limit of 49152 bytes: list replies send their buffer once it reaches this size
	 * (getImageFiles sends once it is within 1024 bytes of it), and the limit also caps the
	 * initial buffer capacity.
	 */
	private static int MAX_PACK = 48 * 1024;// 48kb
	/**
	 * 0xffff (65535) is written as both the field number and the value after each record, marking
	 * where one record ends and the next begins.
	 */
	private static int magicField = 0xffff;
	private static String TAG = "ImageManager";
	/**
	 * Newest-modified images come first in getImagesInfo replies.
	 */
	private static String ImageOrder = MediaStore.Images.Media.DATE_MODIFIED
			+ " DESC";
	/**
	 * Set only once a source symlink has been found; while it is false, every escape call on API
	 * 17+ asks SDCardUtil about the internal card again.
	 */
	private static boolean isCheckSDEscaped = false;
	/**
	 * Filled together with targetSymlink on the first successful check; escapedPathToDB replaces
	 * the mount point with this path and dbPathToEscaped does the reverse.
	 */
	private static String sourceSymlink = null;
	private static String targetSymlink = null;

	/**
	 * Maps a path as seen on disk to the form stored in MediaStore by swapping the internal card's
	 * mount point for its source symlink. On API 17+ the first call asks SDCardUtil for the card.
	 * If the card has a source symlink, both paths are cached and the flag is set; otherwise the
	 * path comes back unchanged and the next call asks again. Example: with mount point M and
	 * symlink S, "M/DCIM/a.jpg" becomes "S/DCIM/a.jpg". Below API 17 the cache is never filled, so
	 * the path is returned as given.
	 */
	public static String escapedPathToDB(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isCheckSDEscaped) {
			// only check once
			SDCardInfo sdInternal = SDCardUtil
					.getInternalSDCard(GlobalApplication.getAppContext());
			if (sdInternal != null && sdInternal.getSourceSymLink() != null) {
				// do escape
				targetSymlink = sdInternal.getMountPoint();
				sourceSymlink = sdInternal.getSourceSymLink();
				isCheckSDEscaped = true;
				if (path.indexOf(targetSymlink) != -1) {
					path = path.replace(targetSymlink, sourceSymlink);
				}
			}
		} else if (targetSymlink != null && sourceSymlink != null) {
			// Reached on API 17+ after the cache is set; replace changes every occurrence of the
			// mount point, not only a leading one.
			path = path.replace(targetSymlink, sourceSymlink);
		}
		return path;
	}

	/**
	 * Inverse of escapedPathToDB: replaces the cached source symlink with the mount point, turning
	 * a MediaStore DATA value back into the on-disk path. Both methods share the same cache and
	 * flag, so whichever runs first fills it. Any exception, such as one caused by a null path, is
	 * swallowed and the input is returned unchanged.
	 */
	public static String dbPathToEscaped(String path) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!isCheckSDEscaped) {
					// only check once
					SDCardInfo sdInternal = SDCardUtil
							.getInternalSDCard(GlobalApplication.getAppContext());
					if (sdInternal != null && sdInternal.getSourceSymLink() != null) {
						// do escape
						targetSymlink = sdInternal.getMountPoint();
						sourceSymlink = sdInternal.getSourceSymLink();
						isCheckSDEscaped = true;
						if (path.indexOf(sourceSymlink) != -1) {
							path = path.replace(sourceSymlink, targetSymlink);
						}
					}
				} else {
					if (targetSymlink != null && sourceSymlink != null) {
						path = path.replace(sourceSymlink, targetSymlink);
					}
				}
			}
		} catch (Exception e) {
		}
		
		return path;
	}
	
	/**
	 * The request carries a socket id and then an image id. The reply goes out under command 2103
	 * and holds the thumbnail rows for that image in getThumbnailsInfo's pack format. If reading
	 * the request fails, nothing is sent.
	 */
	public static void getThumbnailDetail(Context context, DataInputStream is,
			DataOutputStream out) {
		try {
			int socketID = is.readInt();
			int imageID = is.readInt();
			getThumbnailsInfo(context,
					is,
					out,
					THUMB_PROJECTION,
					MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
					new String[] { String.valueOf(imageID) },
					socketID,
					2103);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same reply format as getThumbnailDetail under command 2101, with no selection, so
	 * every thumbnail row is listed.
	 */
	public static void getAllThumbnailsInfo(Context context,
			DataInputStream is, DataOutputStream out) {
		try {
			int socketID = is.readInt();
			getThumbnailsInfo(context, is, out, THUMB_PROJECTION, null, null,
					socketID, 2101);
		} catch (Exception e) {

		}
	}

	/**
	 * Writes the four-int frame header used by the file replies: 12+size, the command, the socket
	 * id, then 4+size. For deleteFile's size of 4 that is 16, 3002, socketId, 8, followed by the
	 * result int.
	 */
	private static void writeHeadInfo(DataOutputStream out,
			int commandType, int socketId, int size) throws IOException {
		int lineSize = 12 + size;
		out.writeInt(lineSize);
		out.writeInt(commandType);
		out.writeInt(socketId);
		out.writeInt(4+size);
	}

	/**
	 * The request is a socket id followed by a path. The method builds a MINI_KIND thumbnail of
	 * that image, compresses it in memory and sends it under command 3001. The header is sized to
	 * the whole compressed length and is followed by length-prefixed chunks. If the thumbnail
	 * cannot be made, nothing is written, so the PC gets no reply for that socket id.
	 */
	public static void pullThumbnilFile(DataInputStream is, DataOutputStream out) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ByteArrayInputStream input = null;
		Bitmap bitmap = null;
		try {
			int socketId = is.readInt();
			String fileName = MessagePack.readStringValue(is);
			ExtendMediaFile.MediaFileType mediaFileType = ExtendMediaFile
					.getFileType(fileName);
			// Quality 80 applies to JPEG; PNG output is lossless and ignores the quality value.
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			// 33 is the PNG file type
			if (mediaFileType.fileType == ExtendMediaFile.FILE_TYPE_PNG) {
				format = Bitmap.CompressFormat.PNG;
			}
			bitmap = ThumbnailUtils.createImageThumbnail(fileName,
					MediaStore.Images.Thumbnails.MINI_KIND);
			if (bitmap == null) {
				return;
			}
			bitmap.compress(format, 80, outputStream);
			input = new ByteArrayInputStream(outputStream.toByteArray());
			// The full compressed length is known before sending, so the header can announce it;
			// 10000 bytes gives 10012, 3001, socketId, 10004.
			int size = outputStream.size();
			writeHeadInfo(out, 3001, socketId, size);
			int receivedLength = 0;
			byte[] buffer = new byte[IMAGE_BUFFER_SIZE];
			while (true) {
				int length = input.read(buffer, 0, IMAGE_BUFFER_SIZE);
				if (length == -1) {
					break;
				} else {
					out.writeInt(length);
					out.write(buffer, 0, length);
					receivedLength += length;
					out.flush();
					// Stops once every byte has been copied; the -1 check above covers the same
					// end.
					if (receivedLength == size) {
						break;
					}
				}
			}
		} catch (IOException e) {
			Log.v(TAG,"pullThumbnilFile " + e.toString());
		} finally {
			try {
				if(outputStream != null){
					outputStream.close();
				}
				if(input != null){
					input.close();
				}
				// recycle frees the bitmap's pixel memory right away instead of waiting for
				// garbage collection.
				if(bitmap != null){
					bitmap.recycle();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The request is a socket id followed by a full path. The reply goes out under 3002 with 1
	 * when the file existed and was deleted, and -1 when it was missing or the delete failed.
	 * MediaStore rows for the file are not touched here.
	 */
	public static void deleteFile(DataInputStream is, DataOutputStream out) {
		try {
			int socketId = is.readInt();
			String fullPath = MessagePack.readStringValue(is);
			File file = new File(fullPath);
			int result = -1;
			if(file.exists()){
				if(file.delete()){
					result = 1;
				}else{
					//fail to delete file
					result = -1;
				}
			}else{
				//fail to find file
				result = -1;
			}
			writeHeadInfo(out, 3002, socketId, 4);
			out.writeInt(result);
			out.flush();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The request format and reply layout match deleteFile, under command 3005.
	 */
	public static void moveFile(DataInputStream is, DataOutputStream out) {
		try {
			int socketId = is.readInt();
			String fullPath = MessagePack.readStringValue(is);
			File file = new File(fullPath);
			int result = -1;
			if(file.exists()){
				// only reports that the file exists, nothing is moved
				result = 1;
			}
			writeHeadInfo(out, 3005, socketId, 4);
			out.writeInt(result);
			out.flush();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The request is a socket id followed by a path. The file is streamed under command 3000 as
	 * length-prefixed chunks of up to 32768 bytes. The header is written just before the first
	 * chunk, and its size fields come from that chunk's length, not from the file length. A
	 * 50000-byte file typically gives a header for 32768, then chunks of 32768 and 17232. An empty
	 * file, a null path or a file that cannot be opened produces no bytes at all.
	 */
	public static void pullFile(DataInputStream is, DataOutputStream out) {
		FileInputStream input = null;
		try {
			boolean isSendHeadInfo = false;
			int socketId = is.readInt();
			String fullPath = MessagePack.readStringValue(is);
			if(fullPath == null){
				return;
			}
			File file = new File(fullPath);
			input = new FileInputStream(file);
			byte[] buffer = new byte[BUFFER_SIZE];
			int length;
			while ((length = input.read(buffer)) != -1) {
				if (!isSendHeadInfo) {
					writeHeadInfo(out, 3000, socketId, length);
					isSendHeadInfo = true;
				}
				out.writeInt(length);
				out.write(buffer, 0, length);
				out.flush();
			}
		} catch (FileNotFoundException e) {
			Log.v(TAG, e.toString());
		} catch (IOException ex) {
			Log.v(TAG, ex.toString());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends a change notice to the PC under command 2104 through the persistent connection. Fields
	 * 0 to 2 hold from, to and the FileObserver event, with both paths first converted to on-disk
	 * form. The file named by from (for CREATE, DELETE and CLOSE_WRITE) or by to (for MOVED_TO)
	 * decides what happens. No notice is sent unless that file is an image. If it exists, fields 3
	 * to 7 add its modification time, its length and its EXIF date and GPS values. checkMount
	 * calls this with CREATE, the image path and the image's thumbnail path.
	 */
	public static void sendUpdatedNotify(String from, String to,
			int operationType) {
		ByteArrayOutputStream output = new ByteArrayOutputStream(256);
		try {
			String path = null;
			if(from != null){
				from = dbPathToEscaped(from);
			}
			if(to != null){
				to = dbPathToEscaped(to);
			}
			
			// Any other event, such as MOVED_FROM, leaves path null, so no notice is sent.
			if (operationType == FileObserver.CREATE
					|| operationType == FileObserver.DELETE||
					operationType == FileObserver.CLOSE_WRITE) {
				path = from;
			} else if (operationType == FileObserver.MOVED_TO) {
				path = to;
			}
			MessagePack.writeFieldValue(output, 0, from);
			MessagePack.writeFieldValue(output, 1, to);
			MessagePack.writeFieldValue(output, 2, operationType);
			// A DELETE on an image still sends fields 0 to 2, because a missing file only skips
			// the detail fields.
			if (path != null && ExtendMediaFile.isImageFile(path)) {
				File file = new File(path);
				if (file.exists()) {
					ExifInterface exif = new ExifInterface(file.getAbsolutePath());
					String exifDate = exif
							.getAttribute(ExifInterface.TAG_DATETIME);
					String exifGpsLatitude = exif
							.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
					String exifGpsLongitude = exif
							.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
					MessagePack.writeFieldValue(output, 3, file.lastModified());
					MessagePack.writeFieldValue(output, 4, file.length());
					MessagePack.writeFieldValue(output, 5, exifDate);
					MessagePack.writeFieldValue(output, 6, exifGpsLatitude);
					MessagePack.writeFieldValue(output, 7, exifGpsLongitude);
				}
				PcPersistentConnect.getInstance().sendNotify(2104,
						output.toByteArray());
			}
		} catch (IOException ex) {
			Log.v(TAG, "SendUpdatedNotify " + ex.toString());
		} finally {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * One reconciliation pass for a storage root, in four steps. First, thumbnail rows whose image
	 * id matches no image row are deleted. Second, every image with no thumbnail row, or whose
	 * thumbnail file is gone, gets a new thumbnail and a notice. Third, JPEG and PNG files under
	 * root/DCIM that MediaStore does not list are handed to the media scanner. Fourth, image rows
	 * whose files are neither in that listing nor on disk are deleted along with their thumbnails.
	 * Both MediaStore tables are read fully into memory first. Any exception, including an
	 * IOException from makeThumbnail, ends the whole pass.
	 */
	@SuppressLint("UseSparseArrays")
	public static void checkMount(Context context, String sdcardRoot) {
		String filePath = sdcardRoot + "/" + Environment.DIRECTORY_DCIM;
		ArrayList<File> fileList = new ArrayList<File>();
		String[] projection_image = new String[] { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, };
		ContentResolver cr = context.getContentResolver();
		Cursor imageCS = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection_image,
				null, null, null);
		Cursor thumbnailsCursor = cr.query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				THUMB_PROJECTION, null, null, MediaStore.Images.Thumbnails.IMAGE_ID
						+ " ASC");
		try {
			// ConcurrentHashMap iterators allow entries to be removed inside the loops below
			// without ConcurrentModificationException.
			ConcurrentHashMap<String, Integer> images = new ConcurrentHashMap<String, Integer>(
					imageCS.getCount());
			ConcurrentHashMap<Integer, String> thumbnails = new ConcurrentHashMap<Integer, String>(
					thumbnailsCursor.getCount());
			if (imageCS != null && imageCS.moveToFirst()) {
				int colIDIndex = imageCS
						.getColumnIndex(MediaStore.Images.Media._ID);
				int colDataIndex = imageCS
						.getColumnIndex(MediaStore.Images.Media.DATA);
				String imagePath = null;
				int _imageID;
				do {
					imagePath = imageCS.getString(colDataIndex);
					_imageID = imageCS.getInt(colIDIndex);
					// Maps path to image id; if a path appears twice, the last row's id is kept.
					images.put(imagePath, _imageID);
				} while (imageCS.moveToNext());
			}
			if (thumbnailsCursor != null && thumbnailsCursor.moveToFirst()) {
				int colDataIndex = thumbnailsCursor
						.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
				int colImageIndex = thumbnailsCursor
						.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
				String thumbnailPath = null;
				int _imageID = 0;
				do {
					_imageID = thumbnailsCursor.getInt(colImageIndex);
					thumbnailPath = thumbnailsCursor.getString(colDataIndex);
					// Maps image id to thumbnail path; rows arrive sorted by IMAGE_ID ascending,
					// so when one image has several thumbnail rows, the last one read wins.
					thumbnails.put(_imageID, thumbnailPath);
				} while (thumbnailsCursor.moveToNext());
			}

			Set<Map.Entry<Integer, String>> thumbs = thumbnails.entrySet();
			for (Iterator<Map.Entry<Integer, String>> i = thumbs.iterator(); i
					.hasNext();) {
				Map.Entry<Integer, String> me = i.next();
				int key = me.getKey();
				// containsValue scans every image id, so this loop's cost grows with thumbnails
				// times images.
				if (!images.containsValue(key)) {
					deleteThumbnailFromDB(context, key);
					thumbnails.remove(key);
					i.remove();
				}
			}
			int _imageID;
			Set<Map.Entry<String, Integer>> all = images.entrySet();
			for (Iterator<Map.Entry<String, Integer>> i = all.iterator(); i
					.hasNext();) {
				Map.Entry<String, Integer> me = i.next();
				boolean isMake = false;
				_imageID = me.getValue();
				if (thumbnails.containsKey(_imageID)) {
					String thumbnailPath = thumbnails.get(_imageID);
					File file = new File(thumbnailPath);
					if (!file.exists()) {
						isMake = true;
					}
				} else {
					isMake = true;
				}
				if (isMake) {
					String imagePath = me.getKey();
					// makeThumbnail reuses this image's thumbnail row if one exists, or inserts
					// one, and then writes the file; the path is read back afterwards for the
					// notice.
					makeThumbnail(context, imagePath, _imageID);
					String thumbnailsPath = getThumbnailFilePath(context,
							_imageID);
					if (thumbnailsPath != null) {
						sendUpdatedNotify(imagePath, thumbnailsPath,
								FileObserver.CREATE);
					}
				}
			}

			// Only DCIM below this root is walked, so the scanner step and the listing used for
			// deletions cover just that folder.
			getFiles(fileList, filePath);
			ArrayList<String> files = new ArrayList<String>();
			for (File file : fileList) {
				String fileName = file.getAbsolutePath();
				if (!images.containsKey(fileName)) {
					// Rows created by the scan are not added to images during this pass, so the
					// deletion step below still sees only the rows read at the start.
					new MediaScannerWrapper(context, file.getAbsolutePath(),
							"image/*").scan();
				}
				files.add(fileName);
			}
			// Rows for paths outside the DCIM listing, such as other folders or other roots,
			// survive as long as their file still exists.
			ArrayList<String> pathlist = new ArrayList<String>();
			pathlist.addAll(images.keySet());
			pathlist.removeAll(files);
			if (pathlist.size() > 0) {
				for (String imagePath : pathlist) {
					if (!new File(imagePath).exists()) {
						int imageID = images.get(imagePath);
						deleteThumbnailFromDB(context, imageID);
						deleteImageFromDB(context, imageID);
						images.remove(imagePath);
						thumbnails.remove(imageID);
					}
				}
			}
		} catch (Exception ex) {
			Log.v(TAG, ex.toString());
		}finally{
			if(imageCS != null)
				imageCS.close();
			if(thumbnailsCursor != null)
				thumbnailsCursor.close();
		}
	}

	/**
	 * Marks an image row as deleted by setting its SIZE to 0 instead of removing it;
	 * getAllImagesInfo's _size>=15360 filter then leaves the row out. Returns true when at least
	 * one row was updated.
	 */
	public static boolean MakerDeletedImage(Context context, int imageID) {
		ContentResolver cResolver = context.getContentResolver();
		ContentValues values = new ContentValues(1);
		values.put(MediaStore.Images.Media.SIZE, 0);
		int rowCount = cResolver.update(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
				MediaStore.Images.Media._ID + "=?",
				new String[] { String.valueOf(imageID) });
		return rowCount > 0;
	}
	
	/**
	 * Starts one checkMount thread per storage path and returns at once. The class lock covers
	 * only starting the threads. The passes themselves run in parallel and may overlap a pass that
	 * is already running; makeThumbnail's lock keeps their thumbnail row inserts one at a time.
	 */
	public static void startScanService(final Context context) {
		synchronized (ImageManager.class) {
			List<String> sdcardPath = StorageStatus.getSdCardsPath(context);
			if (sdcardPath != null) {
				for (final String path : sdcardPath) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							checkMount(context, path);
						}
					}).start();
				}
			}
		}
	}

	/**
	 * The request is a socket id. The method starts the scans, then replies under 2105 with a
	 * 16-byte header (16, 2105, socketId, 4) followed by Integer.MAX_VALUE. The reply goes out
	 * before the scans finish and carries none of their results.
	 */
	public static void startScanService(final Context context,
			DataInputStream is, DataOutputStream out) {
		try {
			startScanService(context);
			int socketId = is.readInt();
			out.writeInt(4 * 4);
			out.writeInt(2105);
			out.writeInt(socketId);
			out.writeInt(4);
			out.writeInt(Integer.MAX_VALUE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every thumbnail row for the image and returns the number removed, which is 0 when
	 * there was none.
	 */
	public static int deleteThumbnailFromDB(Context context, int imageID) {
		ContentResolver cResolver = context.getContentResolver();
		return cResolver.delete(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
				new String[] { String.valueOf(imageID) });
	}

	/**
	 * Deletes the image row by id and returns the number of rows removed; thumbnail rows are
	 * separate and need deleteThumbnailFromDB.
	 */
	public static int deleteImageFromDB(Context context, int imageID) {
		ContentResolver cResolver = context.getContentResolver();
		return cResolver.delete(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media._ID + "=?",
				new String[] { String.valueOf(imageID) });
	}

	/**
	 * Recursively adds JPEG and PNG files under path to fileList. Subfolders whose absolute path
	 * contains "thumbnails" anywhere are not entered, so thumbnail caches under DCIM stay out of
	 * the listing. Non-image files and other image types are skipped.
	 */
	private static void getFiles(ArrayList<File> fileList, String path) {
		File firstDir = new File(path);
		File[] files = firstDir.listFiles();
		// a missing or unreadable folder has nothing to list
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()
					&& ExtendMediaFile.isImageFile(file.getAbsolutePath())) {
				int fileType = ExtendMediaFile.getFileType(
						file.getAbsolutePath()).fileType;
				// 31 is JPEG, 33 is PNG
				if (fileType == ExtendMediaFile.FILE_TYPE_JPEG
						|| fileType == ExtendMediaFile.FILE_TYPE_PNG) {
					fileList.add(file);
				}
			} else if ((file.isFile() == false)
					&& (!file.getAbsolutePath().contains("thumbnails"))) {
				getFiles(fileList, file.getAbsolutePath());
			}
		}
	}

	/**
	 * The request is a socket id. The method walks DCIM on every storage path and sends one record
	 * per JPEG or PNG file under command 2107. Records are built from the file system and EXIF,
	 * not from MediaStore, and carry no id. Each holds field 1 path, 4 modification time, 2
	 * length, 5 to 7 EXIF date and GPS, then the end marker. The first pack goes out through
	 * writeHeadPack, and later packs as a length int plus bytes. When there are no files, a header
	 * with an empty pack is still sent; a null storage list sends nothing. If the socket id cannot
	 * be read, it stays 0.
	 */
	public static void getImageFiles(DataInputStream is, DataOutputStream out) {
		List<String> sdcardPath = StorageStatus
				.getSdCardsPath(GlobalApplication.getAppContext());
		ByteArrayOutputStream bufferOutputStream = new ByteArrayOutputStream(MAX_PACK);
		Boolean isSendHeader = false;
		int socketId = 0;
		try {
			socketId = is.readInt();
		} catch (Exception e) {
		}
		if (sdcardPath != null) {
			for (String path : sdcardPath) {
				String photoPath = path + "/" + Environment.DIRECTORY_DCIM;
				File imageDir = new File(photoPath);
				if (imageDir.exists()) {
					ArrayList<File> fileList = new ArrayList<File>();
					getFiles(fileList, imageDir.getAbsolutePath());
					if (fileList.size() > 0) {
						for (int i = 0; i < fileList.size(); i++) {
							File imageFile = fileList.get(i);
							try {
								ExifInterface exif = new ExifInterface(
										imageFile.getAbsolutePath());
								String exifDate = exif
										.getAttribute(ExifInterface.TAG_DATETIME);
								String exifGpsLatitude = exif
										.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
								String exifGpsLongitude = exif
										.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
								MessagePack.writeFieldValue(
										bufferOutputStream, 1,
										imageFile.getAbsolutePath());
								MessagePack.writeFieldValue(
										bufferOutputStream, 4,
										imageFile.lastModified());
								MessagePack.writeFieldValue(
										bufferOutputStream, 2,
										imageFile.length());
								MessagePack.writeFieldValue(
										bufferOutputStream, 5, exifDate);
								MessagePack.writeFieldValue(
										bufferOutputStream, 6, exifGpsLatitude);
								MessagePack.writeFieldValue(
										bufferOutputStream, 7, exifGpsLongitude);
								MessagePack.writeFieldValue(
										bufferOutputStream, magicField,
										magicField);
								// The pack is sent once the buffer passes 48128 bytes, so it stays
								// within 49152 as long as each record is shorter than 1024 bytes.
								if (bufferOutputStream.size() + 1024 > MAX_PACK) {
									if (!isSendHeader) {
										writeHeadPack(out,
												2107, socketId,
												bufferOutputStream);
										isSendHeader = true;
									} else {
										out.writeInt(bufferOutputStream.size());
										out.write(bufferOutputStream
												.toByteArray());
										out.flush();
									}
									bufferOutputStream.reset();
								}
							} catch (Exception e) {
								// EXIF is read before anything is buffered, so an EXIF failure
								// skips the file without leaving part of its record in the pack.
								Log.v(TAG, e.toString());
							}
						}
					}
				}
			}
			// Sends what remains; when the buffer is empty and a header has already gone out,
			// nothing more is written.
			try {
				if (bufferOutputStream.size() > 0) {
					if (!isSendHeader) {
						writeHeadPack(out, 2107,
								socketId, bufferOutputStream);
					} else {
						out.writeInt(bufferOutputStream.size());
						out.write(bufferOutputStream.toByteArray());
					}
				} else {
					if(!isSendHeader){
						writeHeadPack(out, 2107,
								socketId, bufferOutputStream);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * The request is a socket id. The method lists image rows of at least 15360 bytes whose path
	 * contains "dcim", using getImagesInfo under command 2102. SQLite's LIKE ignores ASCII case,
	 * so "DCIM" folders match too.
	 */
	public static void getAllImagesInfo(Context context, DataInputStream is,
			DataOutputStream out) {
		try {
			int socketID = is.readInt();
			String selection = "_size>=15360 and _data like \"%dcim%\"";
			getImagesInfo(context, is, out, selection, null, socketID,
					2102);
		} catch (Exception e) {
			Log.v(TAG, e.toString());
		}
	}

	/**
	 * Writes the header together with the first pack: 12+n, the command, the socket id, 4+n, then
	 * n and the n bytes. A 1000-byte pack gives 1012, the command, socketId, 1004, 1000.
	 * Exceptions are caught and dropped.
	 */
	private static void writeHeadPack(DataOutputStream output, int commandType,
			int socketId, ByteArrayOutputStream bufferStream) {
		int lineSize = 4 * 3 + bufferStream.size();
		try {
			output.writeInt(lineSize);
			output.writeInt(commandType);
			output.writeInt(socketId);
			output.writeInt(4 + bufferStream.size());
			output.writeInt(bufferStream.size());
			output.write(bufferStream.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * Queries thumbnail rows with the given selection, sorted by image id, and streams them as
	 * MessagePack records. Each record holds 0 row id, 1 path in on-disk form, 2 image id, 3
	 * width, 4 height, 5 kind, then the end marker. Rows whose file is missing are skipped. The
	 * first pack goes out through writeHeadPack, each later pack as a length int plus bytes, and
	 * the rest after the loop. With no rows, the single pack holds intToByteArray(0). A pack is
	 * sent once the buffer reaches MAX_PACK, so a pack can slightly exceed 49152 bytes. The input
	 * stream is not read here.
	 */
	public static void getThumbnailsInfo(Context context, DataInputStream is,
			DataOutputStream out, String[] projection, String where,
			String[] arguments, int socketID, int commandType) {
		ContentResolver cr = context.getContentResolver();
		Cursor thumbnailsCursor = cr.query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
				where, arguments, MediaStore.Images.Thumbnails.IMAGE_ID + " ASC");
		// Initial capacity is 256 bytes per row, capped at MAX_PACK: 100 rows gives 25600, while
		// 500 rows would give 128000 and is cut to 49152.
		int bestMaxBuffer = 0;
		if(thumbnailsCursor != null){
			bestMaxBuffer = thumbnailsCursor.getCount() * 256;
		}
		if(bestMaxBuffer >= MAX_PACK){
			bestMaxBuffer = MAX_PACK;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(bestMaxBuffer);
		try {
			if (thumbnailsCursor != null && thumbnailsCursor.moveToFirst()) {
				int colIDIndex = thumbnailsCursor
						.getColumnIndex(MediaStore.Images.Thumbnails._ID);
				int colDataIndex = thumbnailsCursor
						.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
				int colImageIndex = thumbnailsCursor
						.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
				int colWidth = thumbnailsCursor
						.getColumnIndex(MediaStore.Images.Thumbnails.WIDTH);
				int colHeight = thumbnailsCursor
						.getColumnIndex(MediaStore.Images.Thumbnails.HEIGHT);
				int colKind = thumbnailsCursor
						.getColumnIndex(MediaStore.Images.Thumbnails.KIND);
				boolean isSendHeaderData = false;
				long lastTime = System.currentTimeMillis();
					do {
						// An error on one row skips only that row; the loop continues.
						try {
							String filePath = dbPathToEscaped(thumbnailsCursor.getString(colDataIndex));
							if(new File(filePath).exists()){
								MessagePack.writeFieldValue(buf, 0,
										thumbnailsCursor.getInt(colIDIndex));
								MessagePack.writeFieldValue(buf, 1, 
										filePath);
								MessagePack.writeFieldValue(buf, 2,
										thumbnailsCursor.getInt(colImageIndex));
								MessagePack.writeFieldValue(buf, 3,
										thumbnailsCursor.getInt(colWidth));
								MessagePack.writeFieldValue(buf, 4,
										thumbnailsCursor.getInt(colHeight));
								MessagePack.writeFieldValue(buf, 5,
										thumbnailsCursor.getInt(colKind));
								MessagePack.writeFieldValue(buf, magicField,
										magicField);
								if (buf.size() >= MAX_PACK) {
									buf.flush();
									if (!isSendHeaderData) {
										isSendHeaderData = true;
										writeHeadPack(out, commandType, socketID, buf);
									} else {
										out.writeInt(buf.size());
										out.write(buf.toByteArray());
									}
									buf.reset();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (thumbnailsCursor.moveToNext());
					long elapsedTime = System.currentTimeMillis() - lastTime;
					Log.v(TAG,"get thumbnails time="+elapsedTime);
					buf.flush();
					// If no pack went out during the loop, the header goes with this final pack,
					// even when it is empty.
					if (!isSendHeaderData) {
						writeHeadPack(out, commandType, socketID, buf);
					} else {
						out.writeInt(buf.size());
						out.write(buf.toByteArray());
					}
			} else {
				buf.write(MessagePack.intToByteArray(0));
				writeHeadPack(out, commandType, socketID, buf);
			}
		} catch (Exception e) {
			Log.v(TAG,e.toString());
		}finally{
			if(thumbnailsCursor != null){
				thumbnailsCursor.close();
			}
			try {
				buf.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Returns the image's path in on-disk form, or null when the id has no row or the read fails.
	 */
	public static String getImageFilePath(Context context, int imageID){
		ContentResolver cr = context.getContentResolver();
		Cursor imageCursor = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGES_PROJECTION, BaseColumns._ID + "=?",
				new String[] { String.valueOf(imageID) }, "bucket_display_name");
		String filePath = null;
		try {
			if (imageCursor != null && imageCursor.moveToFirst()) {
				int colDataIndex = imageCursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				filePath = dbPathToEscaped(imageCursor.getString(colDataIndex));
			}
		} catch (Exception e) {
	
		}
		finally{
			if(imageCursor != null){
				imageCursor.close();
			}
		}
		return filePath;
	}
	
	/**
	 * Looks up the image id by oldPath, converted to database form, and if a row is found stores
	 * newPath unchanged as its DATA value. Returns that id, or 0 when no row matched; a failed
	 * update still returns the id.
	 */
	public static int updateFilePath(Context context, String oldPath, String newPath){
		int imageID = getImageIDByPath(context, oldPath);
		if(imageID != 0){
			try {
				ContentResolver cr = context.getContentResolver();
				ContentValues values = new ContentValues(1);
				values.put(MediaStore.Images.Media.DATA, newPath);
				cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
						BaseColumns._ID + "=?", new String[] {String.valueOf(imageID)});
			} catch (Exception e) {
			}
			
		}
		return imageID;
	}
	
	/**
	 * Returns the _ID of the first row whose DATA equals the path after escapedPathToDB, or 0 when
	 * no row matches; callers such as updateFilePath treat 0 as not found.
	 */
	public static int getImageIDByPath(Context context, String filePath){
		
		String escapeFilePath = escapedPathToDB(filePath);
		
		ContentResolver cResolver = context.getContentResolver();
		int imageID = 0;
		Cursor imageViewCursor = cResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGES_PROJECTION,
				MediaStore.Images.Media.DATA + "=?",
				new String[] { String.valueOf(escapeFilePath) }, null);
		try {
			if (imageViewCursor != null && imageViewCursor.moveToFirst()) {
				imageID = imageViewCursor.getInt(imageViewCursor
						.getColumnIndex(MediaStore.Images.Media._ID));
			}
		} catch (Exception e) {

		}finally{
			if(imageViewCursor != null){
				imageViewCursor.close();
			}
		}
		return imageID;
	}
	
	/**
	 * Returns the first thumbnail file path for the image id in on-disk form, or null when there
	 * is no thumbnail row.
	 */
	public static String getThumbnailFilePath(Context context, long imageID) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursorThumbnail = cr.query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				THUMB_PROJECTION,
				MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
				new String[] { String.valueOf(imageID) }, null);
		String thumbnailPath = null;
		try{
			if (cursorThumbnail != null && cursorThumbnail.moveToFirst()) {
				int colDataIndex = cursorThumbnail
						.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
				thumbnailPath = dbPathToEscaped(cursorThumbnail.getString(colDataIndex));
			}
		}catch (Exception e) {
			
		}
		finally{
			if(cursorThumbnail != null){
				cursorThumbnail.close();
			}
		}
		return thumbnailPath;
	}

	/**
	 * Returns true only when the path, in database form, has an image row and that row's id has at
	 * least one thumbnail row; the thumbnail file itself is not checked. Any query error gives
	 * false.
	 */
	public static Boolean isExistThumbnail(Context context, String filePath) {
		String escapeFilePath = escapedPathToDB(filePath);
		ContentResolver cResolver = context.getContentResolver();
		Cursor imageCR = cResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGES_PROJECTION,
				MediaStore.Images.Media.DATA + "=?",
				new String[] { escapeFilePath }, null);
		try {
			if (imageCR != null && imageCR.moveToFirst()) {
				int imageID = imageCR.getInt(imageCR
						.getColumnIndex(MediaStore.Images.Media._ID));
				Cursor imageViewCursor = cResolver.query(
						MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
						THUMB_PROJECTION,
						MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
						new String[] { String.valueOf(imageID) }, null);
				try {
					if (imageViewCursor != null && imageViewCursor.moveToFirst()) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return false;
				} finally{
					imageViewCursor.close();
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			if(imageCR != null){
				imageCR.close();
			}
		}
	}

	/**
	 * Returns the URI of the image's existing thumbnail row, built from column 0 (_ID) of
	 * THUMB_PROJECTION. When there is none, it inserts a row recording MINI_KIND, the bitmap's
	 * size and the image id, and returns the new URI. Returns null when the query or the insert
	 * fails. Callers write the compressed bitmap through the returned URI.
	 */
	private static Uri updateDatabase(Context context, Bitmap thumbnail,
			long imageID) {
		Uri thumbsUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;
		Cursor c = resolver.query(thumbsUri, THUMB_PROJECTION, 
        		MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{String.valueOf(imageID)}, null);
		if (c == null) {
			return uri;
		}
		try {
			if (c.moveToFirst()) {
				uri = ContentUris.withAppendedId(thumbsUri, c.getLong(0));
				return uri;
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues(4);
		values.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
		values.put(MediaStore.Images.Thumbnails.WIDTH, thumbnail.getWidth());
		values.put(MediaStore.Images.Thumbnails.HEIGHT, thumbnail.getHeight());
		values.put(MediaStore.Images.Thumbnails.IMAGE_ID, imageID);

		try {
			uri = resolver.insert(thumbsUri, values);
		} catch (Exception ex) {
			Log.w(TAG, ex);
		}
		return uri;
	}

	/**
	 * Builds a MINI_KIND thumbnail from the image file and writes it as JPEG at quality 85 through
	 * the row URI from updateDatabase. Returns false for a null path, an unreadable image or a
	 * missing row URI. The class lock makes the lookup, the possible insert and the write one
	 * step, so two makeThumbnail calls for the same image cannot both insert a row. An IOException
	 * from opening or writing the stream goes to the caller.
	 */
	public static boolean makeThumbnail(Context context, String path,
			long imageID) throws IOException {
		boolean isSuccess = false;
		final ContentResolver resolver = context.getContentResolver();
		if (path == null) {
			return isSuccess;
		}
		Bitmap bitmap = ThumbnailUtils.createImageThumbnail(path,
				MediaStore.Images.Thumbnails.MINI_KIND);
		if (bitmap == null) {
			Log.w(TAG, "Can't create mini thumbnail for " + path);
			return isSuccess;
		}

		synchronized (ImageManager.class) {
			Uri thumbUri = updateDatabase(context, bitmap, imageID);
			if (thumbUri != null) {
				OutputStream thumbOut = resolver.openOutputStream(thumbUri);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, thumbOut);
				thumbOut.close();
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * Makes a thumbnail only when isExistThumbnail finds none. The MICRO_KIND bitmap is cut to
	 * 96x96 by extractThumbnail, which recycles the input bitmap, and stored as JPEG 85 under the
	 * image's MediaStore row. Nothing happens when the image has no MediaStore row or the bitmap
	 * cannot be made. This path runs without the class lock that makeThumbnail takes.
	 */
	public static void GenThumbnail(Context context, String path) {
		if (!isExistThumbnail(context, path)) {
			Bitmap bitmap = ThumbnailUtils.createImageThumbnail(path,
					MediaStore.Images.Thumbnails.MICRO_KIND);
			if (bitmap != null) {
				bitmap = ThumbnailUtils.extractThumbnail(bitmap,
						96,
						96,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				// stored under the image's row, where isExistThumbnail finds it
				Cursor image = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGES_PROJECTION,
						MediaStore.Images.Media.DATA + "=?",
						new String[] { escapedPathToDB(path) }, null);
				try {
					Uri thumbUri = image != null && image.moveToFirst() ? updateDatabase(context, bitmap,
							image.getLong(image.getColumnIndex(MediaStore.Images.Media._ID))) : null;
					if (thumbUri != null) {
						OutputStream thumbOut = context.getContentResolver().openOutputStream(thumbUri);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, thumbOut);
						thumbOut.close();
					}
				} catch (IOException e) {
					Log.w(TAG, e);
				} finally {
					if (image != null)
						image.close();
				}
			}
		}
	}

	/**
	 * The request is a socket id followed by an image id; the reply goes out under 2106 with that
	 * one image's record in getImagesInfo's format.
	 */
	public static void getImageDetail(Context context, DataInputStream is,
			DataOutputStream out) {
		try {
			int socketID = is.readInt();
			int imageID = is.readInt();
			String selection = MediaStore.Images.Media._ID + "=?";
			getImagesInfo(context, is, out, selection,
					new String[] { String.valueOf(imageID) }, socketID,
					2106);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries image rows with the given selection, newest modification first, and streams one
	 * MessagePack record per row whose file exists. Each record holds 0 id, 1 path in on-disk
	 * form, 2 size, 3 date added, 4 date modified, then 5 to 7 EXIF date and GPS only when
	 * present, then the end marker. Packing and headers work as in getThumbnailsInfo, with a
	 * capacity guess of 128 bytes per row. Every exception is swallowed, so a failure mid-stream
	 * leaves the reply cut short with nothing logged.
	 */
	public static void getImagesInfo(Context context, DataInputStream is,
			DataOutputStream out, String selection, String[] arguments,
			int socketID, int commandType) {
		ContentResolver cr = context.getContentResolver();
		Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGES_PROJECTION, selection, arguments, ImageOrder);
		int bestMaxBuffer = 0;
		if(imageCursor != null){
			bestMaxBuffer = imageCursor.getCount() * 128;
		}
		if(bestMaxBuffer >= MAX_PACK){
			bestMaxBuffer = MAX_PACK;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(bestMaxBuffer);
		try {
			if (imageCursor != null && imageCursor.moveToFirst()) {
				int colIDIndex = imageCursor
						.getColumnIndex(MediaStore.Images.Media._ID);
				int colDataIndex = imageCursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				int colSizeIndex = imageCursor
						.getColumnIndex(MediaStore.Images.Media.SIZE);
				int colAddedIndex = imageCursor
						.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
				int colModifiIndex = imageCursor
						.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
				String path;
				boolean isSendHeaderData = false;
				String exifDate;
				String exifGpsLongitude;
				String exifGpsLatitude;
				long currentTime = 0;
				long lastTime = System.currentTimeMillis();
				do {
					path = dbPathToEscaped(imageCursor.getString(colDataIndex));
					File imageFile = new File(path);
					exifDate = null;
					exifGpsLongitude = null;
					exifGpsLatitude = null;
					// Rows whose file is gone are skipped entirely instead of being sent with
					// empty fields.
					if (imageFile.exists()) {
						// An unreadable EXIF block leaves the three values null, so the record is
						// still sent, just without fields 5 to 7.
						try {
							ExifInterface exif = new ExifInterface(path);
							exifDate = exif
									.getAttribute(ExifInterface.TAG_DATETIME);
							exifGpsLatitude = exif
									.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
							exifGpsLongitude = exif
									.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
						} catch (Exception e) {
						}
						MessagePack.writeFieldValue(buf, 0,
								imageCursor.getInt(colIDIndex));
						MessagePack.writeFieldValue(buf, 1,
								path);
						MessagePack.writeFieldValue(buf, 2,
								imageCursor.getInt(colSizeIndex));
						MessagePack.writeFieldValue(buf, 3,
								imageCursor.getLong(colAddedIndex));
						MessagePack.writeFieldValue(buf, 4,
								imageCursor.getLong(colModifiIndex));
						
						if (exifDate != null) {
							MessagePack.writeFieldValue(buf, 5, exifDate);
						}
						if (exifGpsLatitude != null) {
							MessagePack.writeFieldValue(buf, 6, exifGpsLatitude);
						}
						if (exifGpsLongitude != null) {
							MessagePack.writeFieldValue(buf, 7, exifGpsLongitude);
						}
						MessagePack.writeFieldValue(buf, magicField,
								magicField);
						if (buf.size() >= MAX_PACK) {
							buf.flush();
							if (!isSendHeaderData) {
								isSendHeaderData = true;
								writeHeadPack(out, commandType, socketID, buf);
							} else {
								out.writeInt(buf.size());
								out.write(buf.toByteArray());
							}
							buf.reset();
						}
					}
				} while (imageCursor.moveToNext());
				currentTime = System.currentTimeMillis();
				Log.v(TAG, "get images time=" + (currentTime - lastTime));
				buf.flush();
				if (!isSendHeaderData) {
					writeHeadPack(out, commandType, socketID, buf);
				} else {
					out.writeInt(buf.size());
					out.write(buf.toByteArray());
				}
			} else {
				// An empty result still sends a header and a single pack holding
				// intToByteArray(0), so the PC always gets a reply when the query succeeds.
				buf.write(MessagePack.intToByteArray(0));
				writeHeadPack(out, commandType, socketID, buf);
			}
		} catch (Exception e) {
			
		}finally{
			if(imageCursor != null){
				imageCursor.close();
			}
			try {
				buf.close();
			} catch (Exception e2) {
			}
		}
	}
	
}
