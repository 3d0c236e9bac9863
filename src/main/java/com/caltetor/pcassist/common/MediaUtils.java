/*
 * Reads audio, ringtone, video and image rows from the Android MediaStore into the project's
 * struct objects. It also lists .txt files from a fixed ebook folder, and applies a file as the
 * wallpaper or as the default ringtone, notification or alarm sound. Each list method runs a
 * ContentResolver query with one of the projection arrays and copies the columns by position, so
 * the column indexes in each loop must follow the order of that array. The music, video and image
 * lists are static and shared: each call clears and refills the same list, and the count methods
 * run a full query only to take its size. setRingtone sets a MediaStore row's type flag and then
 * points RingtoneManager at its content URI; getRingtonesList reads those same flags and the
 * current default.
 */
package com.caltetor.pcassist.common;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.caltetor.pcassist.objects.AudioStruct;
import com.caltetor.pcassist.objects.Ebook;
import com.caltetor.pcassist.objects.ImageStruct;
import com.caltetor.pcassist.objects.Ringtone;
import com.caltetor.pcassist.objects.VideoStruct;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaUtils {
	public static final int MEDIA_AUDIO = 1;
	public static final int MEDIA_VIDEO = 2;
	public static final int MEDIA_IMAGE = 3;
	/**
	 * Type codes for getRingtonesList and setRingtone; getRingtonesList treats any value other
	 * than NOTIFICATION or ALARM as RINGTONE.
	 */
	public final static int RINGTONE = 1;
	public final static int NOTIFICATION = 2;
	public final static int ALARM = 3;
	
	/**
	 * The column order here fixes the indexes read in getMusicList: 6 to 9 are the alarm, music,
	 * ringtone and notification flags, 10 is the modification date, 11 the duration and 12 the
	 * album.
	 */
	private static String[] AudioProjections = { 
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.DISPLAY_NAME,
		MediaStore.Audio.Media.SIZE,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.IS_ALARM,
		MediaStore.Audio.Media.IS_MUSIC,
		MediaStore.Audio.Media.IS_RINGTONE,
		MediaStore.Audio.Media.IS_NOTIFICATION,
		MediaStore.Audio.Media.DATE_MODIFIED,
		MediaStore.Audio.Media.DURATION,
		MediaStore.Audio.Media.ALBUM
	};
	
	/**
	 * Read by position in getVideoList, which copies indexes 0 to 8 into VideoStruct.
	 */
	private static String[] VideoProjections = { 
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.DISPLAY_NAME,
		MediaStore.Video.Media.SIZE,
		MediaStore.Video.Media.TITLE,
		MediaStore.Video.Media.ARTIST,
		MediaStore.Video.Media.DURATION,
		MediaStore.Video.Media.DATE_MODIFIED,
		MediaStore.Video.Media.ALBUM,
		MediaStore.Video.Media.RESOLUTION
	};
	
	private static String[] ImageProjections = { 
		MediaStore.Images.Media._ID,
		MediaStore.Images.Media.DATA,
		MediaStore.Images.Media.DISPLAY_NAME,
		MediaStore.Images.Media.SIZE,
		MediaStore.Images.Media.TITLE,
		MediaStore.Images.Media.DATE_MODIFIED,
	};
	
	/**
	 * Used by both queries in getRingtonesList, which read indexes 0 to 6 in this order.
	 */
	private static String[] RingtoneProjections = {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.DISPLAY_NAME,
		MediaStore.Audio.Media.SIZE,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.DATE_MODIFIED,
		MediaStore.Audio.Media.DURATION,
	};
	
	/**
	 * Shared result lists: getMusicList, getVideoList and getImageList clear and refill these and
	 * return the list object itself, so a caller holding an earlier result sees its contents
	 * replaced on the next call.
	 */
	private static List<AudioStruct> audioList = new ArrayList<AudioStruct>();
	private static List<VideoStruct> videoList = new ArrayList<VideoStruct>();
	private static List<ImageStruct> imageList = new ArrayList<ImageStruct>();
	
	public static int getMusicNum(Context context) {
		return getMusicList(context).size();
	}
	
	public static int getVideoNum(Context context) {
		return getVideoList(context).size();
	}
	
	public static int getImageNum(Context context) {
		return getImageList(context).size();
	}
	
	/**
	 * Builds a fresh list from the external volume first and then from the internal one. It
	 * selects rows whose flag column for the chosen type equals 1, and marks at most one entry as
	 * the current default for that type.
	 */
	public static List<Ringtone> getRingtonesList(Context context, int type) {
		List<Ringtone> RingtoneList = new ArrayList<Ringtone>();
		String where = MediaStore.Audio.Media.IS_RINGTONE;
		int ringtoneType = RingtoneManager.TYPE_RINGTONE;
		// Stays true until a row matches the current default, so only the first match is flagged
		// and later rows skip the RingtoneManager lookup. It carries over into the internal loop,
		// so an external match also ends the internal search.
		boolean search = true;
		
		if (type == NOTIFICATION) {
			where = MediaStore.Audio.Media.IS_NOTIFICATION;
			ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
		} else if (type == ALARM) {
			where = MediaStore.Audio.Media.IS_ALARM;
			ringtoneType = RingtoneManager.TYPE_ALARM;
		}
		
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, RingtoneProjections, where + " = 1", null, null);
		if (c != null && c.moveToFirst()) {
			do {
				Ringtone rt = new Ringtone();
				rt.id = c.getInt(0);
				rt.path = c.getString(1);
				rt.name = c.getString(2);
				rt.size = c.getLong(3);
				rt.title = c.getString(4);
				rt.dateModified = c.getLong(5);
				rt.duration = c.getLong(6);
				
				if (search) {
					// The default URI is fetched again on every row while search is true. Only a
					// URI on the external audio table is compared here, so an internal row with
					// the same id number cannot match an external row.
					Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
					if (null != uri) {
						boolean res = uri.toString().startsWith("content://media/external/audio/media/");
						if (res) {
							Integer ringtoneId = Integer.valueOf(uri.toString().substring(37));
							int id = rt.id;
							if (ringtoneId.intValue() == id) {
								search = false;
								rt.isDefault = true;
							}
						}
					}
				}
				RingtoneList.add(rt);
			} while(c.moveToNext());
		}
		
		// Closed before the variable is reused for the internal-volume query.
		if (c != null)
			c.close();
		
        // Same mapping as the external loop, run against the internal volume.
        c = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, RingtoneProjections, where + " = 1", null, null);
		if (c != null && c.moveToFirst()) {
			do {
				Ringtone rt = new Ringtone();
				rt.id = c.getInt(0);
				rt.path = c.getString(1);
				rt.name = c.getString(2);
				rt.size = c.getLong(3);
				rt.title = c.getString(4);
				rt.dateModified = c.getLong(5);
				rt.duration = c.getLong(6);
				
				if (search) {
					Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
					if (null != uri) {
						// Only internal-volume URIs can match here. This prefix has the same
						// length as the external one, so substring(37) again leaves just the id.
						boolean res = uri.toString().startsWith("content://media/internal/audio/media/");
						if (res) {
							Integer ringtoneId = Integer.valueOf(uri.toString().substring(37));
							int id = rt.id;
							if (ringtoneId.intValue() == id) {
								search = false;
								rt.isDefault = true;
							}
						}
					}
				}
				RingtoneList.add(rt);
			} while(c.moveToNext());
		}
		if (c != null)
			c.close();
		
		return RingtoneList;
	}
	
	/**
	 * Fetches every external audio row but keeps only those with IS_MUSIC set, so ringtone-only or
	 * alarm-only files are left out.
	 */
	public static List<AudioStruct> getMusicList(Context context) {
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioProjections, null, null, null);
		audioList.clear();
		if (c != null && c.moveToFirst()) {
			do {
				AudioStruct as = new AudioStruct();
				as.id = c.getLong(0);
				as.path = c.getString(1);
				as.name = c.getString(2);
				as.size = c.getLong(3);
				as.title = c.getString(4);
				as.artist = c.getString(5);
				// Flag columns come back as integers; any nonzero value counts as true.
				as.isAlarm = c.getInt(6) == 0 ? false : true;
				as.isMusic = c.getInt(7) == 0 ? false : true;
				as.isRingtone = c.getInt(8) == 0 ? false : true;
				as.isNotification = c.getInt(9) == 0 ? false : true;
				as.dateModified = c.getLong(10);
				as.duration = c.getLong(11);
				as.album = c.getString(12);
				
				if (as.isMusic)
					audioList.add(as);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return audioList;
	}
	
	/**
	 * Runs one extra thumbnail query per video, so the cost grows with the number of videos.
	 */
	public static List<VideoStruct> getVideoList(Context context) {
		Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoProjections, null, null, null);
		videoList.clear();
		if (c != null && c.moveToFirst()) {
			do {
				VideoStruct vs = new VideoStruct();
				
				vs.id = c.getLong(0);
				
				// get thumbnail path
				Cursor thumbCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Video.Thumbnails.DATA } , 
								MediaStore.Video.Thumbnails.VIDEO_ID + " = " + vs.id,
								null, null);
				
				// Only the first thumbnail row is used; a video with no thumbnail gets an empty
				// path rather than null.
				if (thumbCursor != null && thumbCursor.moveToFirst()) {
					vs.thumbnailPath = thumbCursor.getString(0);
				} else {
					vs.thumbnailPath = "";
				}
				if (thumbCursor != null)
					thumbCursor.close();
				 
				vs.path = c.getString(1);
				vs.name = c.getString(2);
				vs.size = c.getLong(3);
				vs.title = c.getString(4);
				vs.artist = c.getString(5);
				vs.duration = c.getLong(6);
				vs.dateModified = c.getLong(7);
				vs.album = c.getString(8);
				videoList.add(vs);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return videoList;
	}

	/**
	 * Copies indexes 0 to 5 of ImageProjections for every external image, with no filter.
	 */
	public static List<ImageStruct> getImageList(Context context) {
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageProjections, null, null, null);
		imageList.clear();
		if (c != null && c.moveToFirst()) {
			do {
				ImageStruct image = new ImageStruct();
				image.id   = c.getLong(0);
				image.path = c.getString(1);
				image.name = c.getString(2);
				image.size = c.getLong(3);
				image.title = c.getString(4);
				image.dateModified = c.getLong(5);
				imageList.add(image);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return imageList;
	}

	@SuppressLint("SdCardPath")
	public static List<Ebook> getEbookList(Context context) {
		// Only this fixed folder is listed, not its subfolders. A missing or unreadable folder
		// makes listFiles return null, which gives an empty result.
		File dir = new File("/sdcard/ebook/");
		File[] files = dir.listFiles();
		List<Ebook> ebookFile = new ArrayList<Ebook>();
		if (files != null)
		{
			for (File bookFile : files)
			{
				Ebook book = new Ebook();
				book.name = bookFile.getName();
				// The extension is the text after the last dot, lowercased: Novel.TXT gives txt
				// and is kept, while notes.pdf is skipped. A name with no dot is compared whole,
				// because lastIndexOf returns -1 and the substring then starts at 0.
				String ext = book.name.substring(book.name.lastIndexOf(".") + 1).toLowerCase(Locale.CHINA);
				if (ext.equals("txt"))
				{
					book.path = bookFile.getAbsolutePath();
					book.size = bookFile.length();
					book.dateModified = bookFile.lastModified();
					ebookFile.add(book);
				}
			}
		}
		return ebookFile;
	}

	/**
	 * Returns true only when the file exists and setBitmap completes; an IOException is printed
	 * and the method returns false.
	 */
	public static boolean setWallpaper(Context context, String path) {
		boolean res = false;
		WallpaperManager wpm = WallpaperManager.getInstance(context);
		try {
			File f = new File(path);
			if (f.exists()) {
				wpm.setBitmap(BitmapFactory.decodeFile(path));
				res = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Finds the MediaStore row by its exact DATA path, rewrites its type flags and then makes it
	 * the system default for that type. Returns true whenever that row exists, even if the update
	 * changed nothing, and false when the file or its row is missing.
	 */
	public static boolean setRingtone(Context context, int type, String path) {
		
		File f = new File(path);
		if (f.exists()) {
			// getContentUriForPath picks the internal or external audio table from the path. The
			// same URI is then used for the query, the update and the final content URI.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
			ContentValues cv = new ContentValues();
			Cursor c = context.getContentResolver().query(uri, new String[] {
					MediaStore.Audio.Media._ID
				}, MediaStore.Audio.Media.DATA + "= ?",
				new String[] { path }, null);
			
			if (c != null && c.moveToFirst()) {
				long id = c.getLong(0);
				c.close();
		
				// Each type sets its own flag and clears the other two. IS_MUSIC is set in every
				// case, so the file also appears in getMusicList.
				switch (type) {
				case RINGTONE:
					cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					cv.put(MediaStore.Audio.Media.IS_ALARM, false);
					cv.put(MediaStore.Audio.Media.IS_MUSIC, true);
					break;
				case NOTIFICATION:
					cv.put(MediaStore.Audio.Media.IS_RINGTONE, false);
					cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					cv.put(MediaStore.Audio.Media.IS_ALARM, false);
					cv.put(MediaStore.Audio.Media.IS_MUSIC, true);
					break;
				case ALARM:
					cv.put(MediaStore.Audio.Media.IS_RINGTONE, false);
					cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					cv.put(MediaStore.Audio.Media.IS_ALARM, true);
					cv.put(MediaStore.Audio.Media.IS_MUSIC, true);
					break;
				default:
					break;
				}
				
				int ret = context.getContentResolver().update(uri,
						cv, MediaStore.Audio.Media.DATA + "= ?",
						new String[] { path });
		
				// The default is changed only when the update touched at least one row. The new
				// default URI is the table URI with the id read above appended, for example
				// .../audio/media/42.
				if (ret > 0) {
					Uri ringUri = ContentUris.withAppendedId(uri, id);
					switch (type) {
					case RINGTONE:
						RingtoneManager.setActualDefaultRingtoneUri(context,
								RingtoneManager.TYPE_RINGTONE, ringUri);
						break;
					case NOTIFICATION:
						RingtoneManager.setActualDefaultRingtoneUri(context,
								RingtoneManager.TYPE_NOTIFICATION, ringUri);
						break;
					case ALARM:
						RingtoneManager.setActualDefaultRingtoneUri(context,
								RingtoneManager.TYPE_ALARM, ringUri);
						break;
					default:
						break;
					}
				}
				return true;
			} 
		}
		
		return false;
	}
    
	
    /**
     * Free space is available blocks times block size: 1000 blocks of 4096 bytes give 4,096,000
     * bytes, and needing exactly that amount still returns true. Both values are held as long, so
     * the product is computed in long arithmetic.
     */
    public static boolean checkEnoughSdcard(long needSize) {
		File path = Environment.getExternalStorageDirectory();  
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();   
		long availableBlocks = stat.getAvailableBlocks();
		long memSize = availableBlocks * blockSize;
		
		return memSize >= needSize;
	}
    
    /**
     * Calls the platform's hidden FileUtils.setPermissions through reflection, with the user,
     * group and other rwx bits OR-ed together (0777 when the fields hold the POSIX values) and -1
     * for the owner and group arguments. Any reflection or invocation failure is swallowed, so the
     * caller gets no sign of whether it worked.
     */
    public static void setFilePermissionsAllRWX(final String fileName) {
        int mode = 0;
        try {
            Class<?> fUtilsClz = Class.forName("android.os.FileUtils");
            Object util = fUtilsClz.newInstance();
            Field userRwx = fUtilsClz.getDeclaredField("S_IRWXU");
            Field otherRwx = fUtilsClz.getDeclaredField("S_IRWXO");
            Field groupRwx = fUtilsClz.getDeclaredField("S_IRWXG");
            mode = userRwx.getInt(util) | otherRwx.getInt(util) | groupRwx.getInt(util);

            Method mtd = fUtilsClz.getDeclaredMethod("setPermissions", 
                    String.class, int.class, int.class, int.class);

            // setPermissions is invoked as a static method, so the receiver is null; the instance
            // created above is only used to read the constant fields.
            mtd.invoke(null, fileName, mode, -1, -1);
            
        } catch (Exception e) {
        }
    }
}
