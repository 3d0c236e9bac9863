/*
 * Finds the device's storage volumes and marks each as internal or external and as mounted or not,
 * returning them in a map keyed by mount point. Below API 14 it reads the dev_mount lines of
 * vold.fstab under the system root and tests writable directories. From API 14 on it calls
 * StorageManager's getVolumePaths and getVolumeState by reflection and resolves the first path's
 * symlink. getInternalSDCard and getExternalSDCard share the static cache sdcardsBuffer, which the
 * first of them to run fills.
 */
package com.caltetor.pcassist.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDCardUtil {
	
	static String SDCARD_INTERNAL = "internal";
	static String SDCARD_EXTERNAL = "external";
	
	/**
	 * Set only when null, so volumes added or removed after the first lookup are not seen by the
	 * getters.
	 */
	static HashMap<String, SDCardInfo> sdcardsBuffer;
	
	static final String EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
	static final String SECONDARY_STORAGE = "SECONDARY_STORAGE";
	
	public static HashMap<String, SDCardInfo> getSDCardInfoBelow14() {
		// 获得挂载点
		HashMap<String, SDCardInfo> sdCardInfos = new HashMap<String, SDCardInfo>();
		List<String> devMountLines = null;
		// If opening the file fails, devMountLines stays null, the loop below is skipped, and an
		// empty map is returned.
		try {
			BufferedReader bufferedReader = new BufferedReader(
					new FileReader(Environment.getRootDirectory()
							.getAbsoluteFile()
							+ File.separator + "etc" + File.separator + "vold.fstab"));
			devMountLines = new ArrayList<String>();

			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				if(line.startsWith("dev_mount"))
					devMountLines.add(line);
			}
			
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// 获取挂载点的状态
		String[] infoStr;
		SDCardInfo sdCardInfo;
		for(int i = 0; devMountLines != null && i < devMountLines.size(); i++) {
			sdCardInfo = new SDCardInfo();
			
			// Fields are split on single spaces. For example, "dev_mount sdcard /mnt/sdcard auto"
			// gives label "sdcard" and mount point "/mnt/sdcard".
			infoStr = devMountLines.get(i).split(" ");
			sdCardInfo.setLabel(infoStr[1]);
			sdCardInfo.setMountPoint(infoStr[2]);
			
			// 内置卡，手机内部
			if(sdCardInfo.getMountPoint().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				// The entry matching the primary external storage directory takes its state from
				// Environment and counts as internal.
				sdCardInfo.setMounted(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
				sdCardInfo.setIsInternal(true);
				sdCardInfos.put(sdCardInfo.getMountPoint(), sdCardInfo);
			} else if(sdCardInfo.getMountPoint().startsWith("/mnt") 
					&& !sdCardInfo.getMountPoint().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				// Other mount points under /mnt count as mounted if a "temp" entry already exists
				// or can be created and deleted. Points outside /mnt are left out of the map.
				File file = new File(sdCardInfo.getMountPoint()+File.separator+"temp");
				if(file.exists())
					sdCardInfo.setMounted(true);
				else {
					if(file.mkdir()) {
						file.delete();
						sdCardInfo.setMounted(true);
					} else
						sdCardInfo.setMounted(false);
				}
				
				sdCardInfo.setIsInternal(false);
				sdCardInfos.put(sdCardInfo.getMountPoint(), sdCardInfo);
			}
		}
		
		return sdCardInfos;
	}
	
	public static HashMap<String, SDCardInfo> getSDCardInfomation(Context mContext) {
		// ICE_CREAM_SANDWICH is API 14.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)?
				getSDCardInfoBelow14():getSDCardInfo(mContext);
	}
	
	public static String readFileLink(String filePath) {
		// Returns the first non-empty output line of "readlink -f" only when cmdResult.result is
		// 0, and null otherwise.
		ShellUtils.CommandResult cmdResult = ShellUtils.execCommand("readlink -f " + filePath, false, true);
		String[] result = cmdResult.successMsg.split("[\\r\\n]+");
		return (result.length > 0 && result[0].length() > 0 && cmdResult.result == 0)?result[0]:null;
	}
	
	public static SDCardInfo getInternalSDCard(Context mContext) {
		if (sdcardsBuffer == null)
			sdcardsBuffer = getSDCardInfomation(mContext);

		for (Map.Entry<String, SDCardInfo> entry : sdcardsBuffer.entrySet()) {
			SDCardInfo sdCardInfo = entry.getValue();

			// Takes the first internal entry in HashMap order and does not check its mounted flag.
			if (sdCardInfo.getIsInternal())
				return sdCardInfo;
		}

		return null;
	}

	public static SDCardInfo getExternalSDCard(Context mContext) {
		if (sdcardsBuffer == null) 
			sdcardsBuffer = getSDCardInfomation(mContext);

		for (Map.Entry<String, SDCardInfo> entry : sdcardsBuffer.entrySet()) {
			SDCardInfo sdCardInfo = entry.getValue();

			// Unlike the internal lookup, this one requires the card to be mounted, and returns
			// null if no such card exists.
			if (!sdCardInfo.getIsInternal() && sdCardInfo.isMounted())
				return sdCardInfo;
		}

		return null;
	}
	
	public static HashMap<String, String> readStorageEnv() {
		HashMap<String, String> path = new HashMap<String, String>();
		
		// Both keys are seeded with "" so callers get an empty string, never a missing key, for an
		// unset variable. Only these two names are copied from the printenv output.
		path.put(EXTERNAL_STORAGE, "");
		path.put(SECONDARY_STORAGE, "");
		
		ShellUtils.CommandResult cmdResult = ShellUtils.execCommand("printenv", false, true);
		
		String[] result = cmdResult.successMsg.split("[\\r\\n]+");
		if(result.length > 0) {
			for(String s : result) {
				// A limit of 2 keeps any further '=' inside the value.
				String[] varAndValue = s.split("=", 2);
				if(path.containsKey(varAndValue[0]))
					path.put(varAndValue[0], varAndValue[1]);
			}
			
			return path;
		} else
			return path;
	}
	
	public static HashMap<String, SDCardInfo> getSDCardInfo(Context mContext) {
		HashMap<String, SDCardInfo> sdCardInfos = new HashMap<String, SDCardInfo>();
		
		HashMap<String, String> storageEnv = readStorageEnv();
		
		String[] storagePathList = null;
		try {
			StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
			// If the reflective call fails, storagePathList stays null and the method returns an
			// empty map.
			Method getVolumePaths = storageManager.getClass().getMethod("getVolumePaths");
			storagePathList = (String[]) getVolumePaths.invoke(storageManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(storagePathList != null && storagePathList.length > 0) {
			// The first volume path is taken as internal storage.
			String sdCardPath = storagePathList[0];
			String sourceSymlink = null;
			// On API 17 and later, the real path becomes the map key. For example, if /sdcard
			// resolves to /storage/sdcard0, the key is /storage/sdcard0 and /sdcard is kept as the
			// source link. If readlink fails or returns the same path, a non-empty
			// EXTERNAL_STORAGE value is used instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// 可能存在多个档案夹(链接到同一实体内存档案夹)
				String link = readFileLink(sdCardPath);
				
				if(link == null || link.equals(sdCardPath)) {
					// link出错
					String envPath = storageEnv.get(EXTERNAL_STORAGE);
									
					if((envPath != null) && (envPath.length() > 0)) {
						sourceSymlink = sdCardPath;
						sdCardPath = envPath;
					}
				} else {
					sourceSymlink = sdCardPath;
					sdCardPath = link;
				}
			}
			
			SDCardInfo internalDevInfo = new SDCardInfo();
			internalDevInfo.setMountPoint(sdCardPath);
			if(sourceSymlink != null)
				internalDevInfo.setSourceSymLink(sourceSymlink);
			// The internal volume is marked mounted without a state check.
			internalDevInfo.setMounted(true);
			internalDevInfo.setIsInternal(true);
			sdCardInfos.put(internalDevInfo.getMountPoint(), internalDevInfo);
			
			// Only the second path is treated as external, and any further paths are ignored.
			if(storagePathList.length >= 2) {
				String externalDevPath = storagePathList[1];
				SDCardInfo externalDevInfo = new SDCardInfo();
				externalDevInfo.setMountPoint(storagePathList[1]);
				externalDevInfo.setMounted(checkSDCardMount14(mContext, externalDevPath));
				externalDevInfo.setIsInternal(false);
				sdCardInfos.put(externalDevInfo.getMountPoint(), externalDevInfo);
			}
		}
		
		return sdCardInfos;
	}
	
	protected static boolean checkSDCardMount14(Context mContext, String mountPoint) {
		boolean mounted = false;
		
		// Returns false for a null mount point or a failed reflective call. It returns true only
		// for MEDIA_MOUNTED, so a read-only mount counts as unmounted.
		if(mountPoint != null) {
			StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
			try {
				Method getVolumeState = storageManager.getClass().getMethod("getVolumeState", String.class);
				String state = (String) getVolumeState.invoke(storageManager, mountPoint);
				mounted = Environment.MEDIA_MOUNTED.equals(state);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return mounted;
	}
}
