/*
 * Collects storage and memory figures for the device and packs a storage summary into a binary
 * reply. getMountPoints runs the `mount` command, records each mount line in mountPointsMap and
 * refreshes the sdCards map from SDCardUtil, tagging cards with their filesystem type and share
 * flag. The SD-card queries read that shared static state, so getMountPoints has to run before
 * them: getInfo calls it on every request and getSdCardsPath calls it when sdCards is still null.
 * The directory helpers turn StatFs block counts into byte totals, and the media helpers sum sizes
 * through MediaStore queries.
 */
package com.caltetor.pcassist.common;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.caltetor.pcassist.tools.MessagePack;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StorageStatus {

	static final int ERROR = -1;
	/**
	 * Keyed by mount point; stays null until getMountPoints first runs, and each run replaces the
	 * whole map.
	 */
	static HashMap<String, SDCardInfo> sdCards = null;
	/**
	 * Keyed by mount path, so a later mount line with the same path overwrites the earlier one;
	 * cleared at the start of every getMountPoints call.
	 */
	static HashMap<String, MountPoint> mountPointsMap = new HashMap<String, MountPoint>();
	private static final String textDataSeparator = Constants.FieldSplit;

	/**
	 * True for both read-write and read-only mounts.
	 */
	public static boolean externalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Returns the live value view of the map, or null before getMountPoints has run.
	 */
	public static Collection<SDCardInfo> getSdcards() {
		return sdCards != null ? sdCards.values() : null;
	}

	public static void getMountPoints(Context context) {
		String data = "";
		// The map is cleared first, so if the command fails it holds only the lines parsed before
		// the failure.
		mountPointsMap.clear();

		sdCards = SDCardUtil.getSDCardInfomation(context);
		try {
			Process p = new ProcessBuilder().command("mount")
					.redirectErrorStream(true).start();
			InputStream is = p.getInputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = is.read(buffer)) != -1) {
				// Chunks are appended as they arrive, so a line may span two reads; splitting is
				// deferred until the whole output is in memory.
				data = data + new String(buffer, 0, count);
			}
			is.close();
			p.waitFor();

			String[] datas = data.split("\n");

			for (int i = 0; i < datas.length; i++) {
				MountPoint mp = new MountPoint();
				String str = datas[i];
				// Splits on single whitespace characters, so fields are taken by position: device,
				// mount path, filesystem type, options. Lines with fewer than four tokens are
				// skipped.
				String[] blockInfo = str.split("\\s");
				if (blockInfo.length >= 4) {
					mp.setLabel(blockInfo[0]);
					mp.setPath(blockInfo[1]);
					mp.setVfsType(blockInfo[2]);
					mp.setRwType(blockInfo[3]);
					// A known card whose mount point appears in the output gets the filesystem
					// type reported by mount.
					if (sdCards.containsKey(blockInfo[1])) {
						SDCardInfo card = sdCards.get(blockInfo[1]);
						card.setVfsType(blockInfo[2]);
					}

					// A vfat mount outside the card map, and not an asec path, marks every
					// non-internal card as not shared; getTotalExternalStorageSize (above API 14)
					// and getAvailableExternalStorageSize only count cards with the share flag
					// off.
					if (mp.getVfsType().equalsIgnoreCase("vfat")
							&& !mp.getPath().contains("asec")) {
						if(!sdCards.containsKey(mp.getPath())){
							Iterator iter = sdCards.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry entry = (Map.Entry) iter.next();
								SDCardInfo temp = (SDCardInfo) entry.getValue();
								if (!temp.getIsInternal())
									temp.setShare(false);
							}
						}
					}

					mountPointsMap.put(mp.getPath(), mp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads an int request key and an int force flag, where force > 0 makes AppManager recompute
	 * app sizes. It then reloads mount state, writes fields 1-13 into a buffer and sends a framed
	 * reply. It returns false if reading or writing fails.
	 */
	public static boolean getInfo(Context context, DataInputStream instream, DataOutputStream outstream) {
		ByteArrayOutputStream outsubStream = new ByteArrayOutputStream(128);
		try {
			int key = instream.readInt();
			int force = instream.readInt();			
			AppManager.getInstance().calcAppsTotalSize(context, force > 0);
			// Must run before the SD-card getters below, which read sdCards and mountPointsMap.
			getMountPoints(context);
			MessagePack.writeFieldValue(outsubStream, 1, StorageStatus.getAvailableInternalStorage());
			MessagePack.writeFieldValue(outsubStream, 2, StorageStatus.getTotalInternalStorage());
			MessagePack.writeFieldValue(outsubStream, 3, StorageStatus.getAvailableExternalStorageSize());
			MessagePack.writeFieldValue(outsubStream, 4, StorageStatus.getTotalExternalStorageSize());		
			MessagePack.writeFieldValue(outsubStream, 5, StorageStatus.getAvailableInternalSD());
			MessagePack.writeFieldValue(outsubStream, 6, StorageStatus.getTotalInternalSD());
			// The music helper returns a boxed Long, unwrapped here.
			MessagePack.writeFieldValue(outsubStream, 7, StorageStatus.getMusicTotalSize(context).longValue());
			MessagePack.writeFieldValue(outsubStream, 8, StorageStatus.getImagesTotalSize(context));
			MessagePack.writeFieldValue(outsubStream, 9, StorageStatus.getVideoTotalSize(context));
			MessagePack.writeFieldValue(outsubStream, 10, StorageStatus.getRootStorageSize());
			MessagePack.writeFieldValue(outsubStream, 11, StorageStatus.getCacheStorageSize());
			MessagePack.writeFieldValue(outsubStream, 12, AppManager.getAppsTotalSize());			

			Collection<SDCardInfo> values = StorageStatus.getSdcards();
			StringBuilder sbValue = new StringBuilder();
			if (values != null) {
				// Each mounted card adds "flag, separator, mount point, separator, filesystem
				// type" followed by ";". For example, an internal vfat card at mount point M gives
				// "1" + separator + M + separator + "vfat;".
				for (SDCardInfo card : values) {
					if (card.isMounted()) {
						sbValue.append(String.valueOf(card.getIsInternal() ? 1 : 0))
							.append(textDataSeparator)
							.append(card.getMountPoint())
							.append(textDataSeparator)
							.append(card.getVfsType())
							.append(";");
					}
				}
			}

			// Field 13 is left out of the message when no card is mounted.
			if (sbValue.length() > 0)
				MessagePack.writeFieldValue(outsubStream, 13, sbValue.toString());

			int offset = 12;
			// Worked example: a 200-byte payload writes 212, 1001, the key, 204 and 200, then the
			// 200 payload bytes.
			int length = offset + outsubStream.size();			
			outstream.writeInt(length);
			outstream.writeInt(1001);
			outstream.writeInt(key);
			
			outstream.writeInt(outsubStream.size() + 4);
			outstream.writeInt(outsubStream.size());
			outstream.write(outsubStream.toByteArray());			
			return true;			
		} catch (IOException e) {
			e.printStackTrace();				
		}

		return false;
	}
	
	/**
	 * Get Video Total Size
	 * @param context
	 * @return
	 */
	private static long getVideoTotalSize(Context context) {

		// The projection asks the provider for SUM of the size column, so the cursor holds a
		// single row; the loop keeps the last value read.
		String[] videoProjections = new String[] { "sum(" + MediaStore.Video.Media.SIZE
				+ ")" };
		long size = 0;
		Cursor crVideo = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjections,
				null, null, null);
		if (crVideo != null) {
			try {
				if (crVideo.moveToFirst()) {
					do {
						// Any exception leaves size at its last value, 0 if none was read; the
						// cursor is still closed in finally.
						size = crVideo.getLong(0);
					} while (crVideo.moveToNext());
				}
			} catch (Exception ex) {

			} finally {

				if (crVideo != null)
					crVideo.close();
			}
		}

		return size;
	}

	/**
     * Get Images Total Size
     * @param context
     * @return
     */
    private static long getImagesTotalSize(Context context){

    	// Uses the same summed projection as the video query; failures and an empty cursor both
    	// give 0.
    	String[] imageProjections = new String[] { "sum(" + MediaStore.Images.Media.SIZE + ")"};

    	long size = 0;

    	Cursor crImages = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageProjections,
                null,
                null,
                null
        );

    	if (crImages != null) {
    		try {
    			if (crImages.moveToFirst()) {
    				do {
    					size = crImages.getLong(0);
    				} while (crImages.moveToNext());
    			}

    		} catch (Exception ex) {

    		} finally {

    			if (crImages != null) crImages.close();
    		}
    	}

    	return size;
    }

	/**
	 * Get Music Total Size
	 * 
	 * @param context
	 * @return
	 */
	private static Long getMusicTotalSize(Context context) {
		String[] audioProjections = new String[] { "sum(" + MediaStore.Audio.Media.SIZE
				+ ")" };

		long size = 0;

		// Only rows flagged as music count, so other audio such as ringtones and notifications is
		// excluded from the sum.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioProjections,
				MediaStore.Audio.Media.IS_MUSIC + "= ?", new String[] { "1" }, null);

		if (cursor != null) {
			try {

				if (cursor.moveToFirst()) {
					do {
						size = cursor.getLong(0);
					} while (cursor.moveToNext());
				}

			} catch (Exception ex) {

			} finally {

				if (cursor != null)
					cursor.close();
			}
		}

		return size;
	}

	public static long getAvailableInternalStorage() {
		File path = Environment.getDataDirectory();
		return getAvailableDirectorySize(path);
	}

	public static long getTotalInternalStorage() {
		File path = Environment.getDataDirectory();
		return getTotalDirectorySize(path);
	}

	public static long getRootStorageSize(){
		StatFs statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
	    // The block count is cast to long before the multiply so the product cannot overflow int;
	    // 4096-byte blocks times 1,000,000 blocks is 4,096,000,000, above Integer.MAX_VALUE.
	    return (long)statFs.getBlockCount() * statFs.getBlockSize();
	}
	
	public static long getCacheStorageSize(){
		// Same long-widened block arithmetic, applied to the download cache partition.
		StatFs statFs = new StatFs(Environment.getDownloadCacheDirectory().getAbsolutePath());
	    return (long)statFs.getBlockCount() * statFs.getBlockSize();
	}
	
	public static List<String> getSdCardsPath(Context context) {
		// Loads the mount state lazily the first time it is needed.
		if(sdCards == null) {
			getMountPoints(context);
		}
		List<String> sdCardsPaths = new ArrayList<String>();
		Iterator iter = sdCards.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			SDCardInfo sdCard = (SDCardInfo) entry.getValue();
			// Only mounted cards contribute their mount points; unmounted ones are skipped.
			if (sdCard.isMounted()) {
				sdCardsPaths.add(sdCard.getMountPoint());
			}
		}

		// Before API 14, vfat mount paths from the mount output are appended too, so a path may
		// appear twice in the list.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Iterator iterator = mountPointsMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				MountPoint mp = (MountPoint) entry.getValue();
				if (mp.getVfsType().equals("vfat")) {
					sdCardsPaths.add(mp.getPath());
				}
			}
		}
		return sdCardsPaths;
	}

	/***
	 * 
	 * @return true if internal SDCard is found
	 *         暂时使用FAT分区取代Internal分区
	 */
	public static boolean isHaveInternalSD() {
		// If sdCards is still null, the iterator call throws, the catch returns false, and the
		// method reports no card.
		boolean ret = false;
		try {
			Iterator iter = sdCards.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();

				SDCardInfo sdCard = (SDCardInfo) entry.getValue();

				// Requires the filesystem type to equal "vfat" exactly; the size getters below use
				// the looser contains-check.
				if (sdCard.getIsInternal() && sdCard.getVfsType().equals("vfat")) {
					ret = true;
					return ret;
				}
			}
			
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Iterator iterator = mountPointsMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					MountPoint mp = (MountPoint) entry.getValue();
					if (mp.getVfsType().equals("vfat")) {
						ret = true;
						return ret;
					}
				}
			}
			
			
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/***
	 *
	 * @return true if external SDcard is found
	 */
	public static boolean isHaveExternalSD() {
		boolean ret = false;
		try {
			
			// Before API 14 the result depends only on a non-empty card map and a read-write mount
			// state; a read-only mount counts as absent.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (!sdCards.isEmpty()) {
					ret = Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED);
				}
			}else if(sdCards.size() > 1){
				Iterator iter = sdCards.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry entry = (Map.Entry) iter.next();
					SDCardInfo sdCard = (SDCardInfo)entry.getValue();
					if((!sdCard.getIsInternal() && sdCard.isMounted() )){
						ret = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	public static long getAvailableInternalSD() {
		long availableSpace = 0;
		try {
			// Gate on isHaveInternalSD, which runs its own checks. Returns 0 when it reports no
			// card or anything throws.
			if (isHaveInternalSD()) {
				Iterator iter = sdCards.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					SDCardInfo sdCard = (SDCardInfo) entry.getValue();

					// The first internal card whose type contains "vfat" decides the result alone;
					// the order follows HashMap iteration.
					if ((sdCard.getIsInternal() && -1 != sdCard.getVfsType()
							.indexOf("vfat"))) {
						File sdCardDirectory = new File(
								sdCard.getMountPoint());
						availableSpace = getAvailableDirectorySize(sdCardDirectory);
						return availableSpace;
					}
				}

				// Before API 14, with no matching internal card, it sums free space over every
				// vfat mount outside asec paths. For example, two such mounts with 1 GB and 2 GB
				// free give 3 GB. An error on one mount skips only that mount.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Iterator iterator = mountPointsMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						MountPoint mp = (MountPoint) entry.getValue();						
						if (mp.getVfsType().equals("vfat") && !mp.getPath().contains("asec")) {
							try {
								File sdCardDirectory = new File(mp.getPath());
								availableSpace += getAvailableDirectorySize(sdCardDirectory);
							} catch (Exception e) {

							}
						}
					}
				}
			}
		} catch (Exception e) {
			availableSpace = 0;
		}
		return availableSpace;
	}

	public static long getTotalInternalSD() {
		long totalSpace = 0;
		try {
			// Mirrors getAvailableInternalSD but sums total capacity; the same first-match and
			// pre-API-14 summing rules apply.
			if (isHaveInternalSD()) {
				Iterator iter = sdCards.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					SDCardInfo sdCard = (SDCardInfo) entry.getValue();

					if ((sdCard.getIsInternal() && -1 != sdCard.getVfsType()
							.indexOf("vfat"))) {
						File pathSD = new File(sdCard.getMountPoint());
						totalSpace = getTotalDirectorySize(pathSD);
						return totalSpace;
					}
				}

				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Iterator iterator = mountPointsMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						MountPoint mp = (MountPoint) entry.getValue();
						if (mp.getVfsType().equals("vfat") && !mp.getPath().contains("asec")) {
							try {
								File sdCardDirectory = new File(mp.getPath());
								totalSpace += getTotalDirectorySize(sdCardDirectory);
							} catch (Exception e) {

							}
						}
					}
				}
			}
		} catch (Exception e) {
			totalSpace = 0;
		}
		return totalSpace;
	}

	public static long getTotalExternalStorageSize() {
		long totalSpace = 0;
		try {
			if (isHaveExternalSD()) {
				// From API 14 on, sizes are summed over non-internal cards whose directory exists.
				// Above API 14 cards flagged as shared are skipped, while at exactly API 14 they
				// are counted.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Iterator iter = sdCards.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						SDCardInfo sdCard = (SDCardInfo) entry.getValue();

						if (!sdCard.getIsInternal()) {
							try {
								File sdCardDirectory = new File(
										sdCard.getMountPoint());
								if (sdCardDirectory.exists()) {
									if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										if (!sdCard.isShare())
											totalSpace += getTotalDirectorySize(sdCardDirectory);
									} else {
										totalSpace += getTotalDirectorySize(sdCardDirectory);
									}
								}
							} catch (Exception e) {

							}
						}
					}

				} else {
					// Before API 14 only the primary external storage directory is measured.
					File sdCard = Environment.getExternalStorageDirectory();
					if (sdCard.exists()) {
						totalSpace = getTotalDirectorySize(sdCard);
					}
				}
			}
		} catch (Exception e) {
			totalSpace = 0;
		}
		return totalSpace;
	}

	public static long getAvailableExternalStorageSize() {
		long availableSpace = 0;
		try {
			if (isHaveExternalSD()) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Iterator iter = sdCards.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						SDCardInfo sdCard = (SDCardInfo) entry.getValue();

						// From API 14 on, shared cards are skipped at every API level. A missing
						// directory adds 0, because getAvailableDirectorySize checks existence.
						if (!sdCard.getIsInternal() && !sdCard.isShare()) {
							File sdCardDirectory = new File(
									sdCard.getMountPoint());
							availableSpace += getAvailableDirectorySize(sdCardDirectory);
						}
					}
				} else {
					File sdCard = Environment.getExternalStorageDirectory();
					if (sdCard.exists()) {
						availableSpace = getAvailableDirectorySize(sdCard);
					}
				}
			}
		} catch (Exception e) {
			availableSpace = 0;
		}
		return availableSpace;
	}

	/**
	 * Returns 0 for a missing directory instead of asking StatFs. The int results are widened to
	 * long before the multiply, so large volumes do not overflow.
	 */
	public static long getAvailableDirectorySize(File sdCardDirectory) {
		if (!sdCardDirectory.exists()) {
			return 0;
		}

		StatFs statFs = new StatFs(sdCardDirectory.getPath());
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Has no existence check; callers either check exists() first or wrap the call in a try block.
	 */
	public static long getTotalDirectorySize(File sdCardDirectory) {
		StatFs statFs = new StatFs(sdCardDirectory.getPath());
		long blockSize = statFs.getBlockSize();
		long totalBlocks = statFs.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Returns the free memory figure reported by ActivityManager, in bytes.
	 */
	public static long getAvailableRamMemorySize(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.availMem;
	}

	public static long getTotalRamMemorySize() {
		// The first line of this file has the form "MemTotal: <n> kB". The second whitespace token
		// is taken and multiplied by 1024, so 2048000 kB gives 2,097,152,000 bytes. Only
		// IOException is caught, in which case 0 is returned.
		final String meminfoPath = "/proc/meminfo";
		long totalMemory = 0;
		BufferedReader reader = null;
		try {
			FileReader fstream = new FileReader(meminfoPath);
			reader = new BufferedReader(fstream, 8192);
			// the first line holds the total memory in kB
			totalMemory = Integer
					.valueOf(reader.readLine().split("\\s+")[1]) * 1024L;
			reader.close();
		} catch (IOException e) {
		}

		return totalMemory;
	}
}
