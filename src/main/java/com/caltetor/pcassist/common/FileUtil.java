/*
 * Filesystem helpers for scanning images, deleting, copying, renaming and creating folders. Image
 * scanning walks a directory tree recursively. It appends an entry to one static list for each
 * file whose lowercased name ends with a listed extension. traverseByPath clears that list first,
 * while traverseByPaths only appends, so every call returns the same shared list object. The
 * delete helpers report false when a path is missing or cannot be deleted. initSdcard asks the
 * media scanner to rescan the external storage root.
 */
package com.caltetor.pcassist.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import com.caltetor.pcassist.objects.FileStruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description:文件相关工具类
 */
public class FileUtil {
	/**
	 * Shared, unsynchronized result list; callers keep a reference to it that later scans will
	 * clear and refill.
	 */
	private static List<FileStruct> fileStruct = new ArrayList<FileStruct>();
	// 需要扫描的文件类型
	private static String mImages[] = { ".bmp", ".jpg", ".psd", ".png",
			".tiff", ".jpeg", ".tga", ".eps", ".gif" };

	public static List<FileStruct> traverseByPath(String path) {
		fileStruct.clear();
		// Clearing first keeps a second scan of the same folder from doubling every entry.
		return traverseByPaths(path);
	}

	/**
	 * 递归遍历所有文件夹
	 * 
	 * @param paths
	 *            传入的路径
	 * @return 图片文件集合
	 */
	public static List<FileStruct> traverseByPaths(String paths) {
		File f = new File(paths);
		if (f != null) {
			File[] files = f.listFiles();
			if (files != null) {
				// 遍历文件
				for (File file : files) {
					// 处理子文件夹
					if (file.isDirectory()) {
						// 过滤系统文件夹
						if (!file.getAbsolutePath().toLowerCase()
								.endsWith(".thumbnails")) {
							traverseByPaths(file.getAbsolutePath());
						}
					} else {
						// 对每一条文件路径进行解析
						String name = file.getName().toLowerCase();
						if (name != null) {
							// 判断图片类型
							for (int i = 0; i < mImages.length; i++) {
								// The name was lowercased, so "Photo.JPG" matches ".jpg"; break
								// adds each file at most once.
								if (name.endsWith(mImages[i])) {
									FileStruct fileObject = new FileStruct();
									fileObject.name = file.getName();
									fileObject.path = file.getAbsolutePath();
									fileObject.size = file.length();
									fileObject.dateModified = file
											.lastModified();
									fileStruct.add(fileObject);
									break;
								}
							}
						}
					}
				}
			}
		}
		return fileStruct;
	}

	/**
	 * 根据路径删除文件或文件夹
	 * 
	 * @param eachPaths
	 *            路径
	 * @return true: 删除成功; false: 删除失败
	 */
	public static boolean deleteFileByPath(JSONArray eachPaths) {
		boolean flag = true;
		// Every path is tried even after a failure; once any path fails, flag stays false.
		for (int i = 0; i < eachPaths.length(); i++) {
			String path = "";
			try {
				path = eachPaths.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			File f = new File(path);
			// 删除文件
			if (f.exists()) {
				// File.delete removes only files or empty directories, so a non-empty folder
				// counts as a failure here.
				boolean b = f.delete();
				if (!b) {
					flag = false;
				}
			} else {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * 根据路径拷贝文件
	 * 
	 * @param oldPath
	 *            旧路径
	 * @param newPath
	 *            新路径
	 * @return true: 拷贝成功; false: 拷贝失败
	 */
	public static boolean copyFileByPath(String oldPath, String newPath) {
		boolean flag = false;
		FileInputStream in = null;
		File oldFile = new File(oldPath);
		FileOutputStream out = null;
		try {
			if (oldFile != null) {
				in = new FileInputStream(oldFile);
				byte[] b = new byte[1024];
				int len;
				// The target is newPath joined directly to the source name, so newPath needs a
				// trailing separator: "/sdcard/dst/" plus "a.jpg" gives "/sdcard/dst/a.jpg".
				out = new FileOutputStream(newPath + oldFile.getName());
				while (true) {
					len = in.read(b);
					if (len < 0) {
						break;
					}
					out.write(b, 0, len);
				}
				in.close();
				out.close();
			}
			// Reached only if no IOException was thrown, so any read or write error returns false.
			flag = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return flag;
	}

	/**
	 * 根据路径重命名
	 * 
	 * @param path
	 *            路径
	 * @param newName
	 *            新文件/文件夹名称
	 * @return true: 重命名成功; false: 重命名失败
	 */
	public static boolean renameFileByPath(String path, String newName) {
		File file = new File(path);
		// The new name is placed under the same parent directory, so the file is renamed in place,
		// not moved.
		File newfile = new File(file.getAbsoluteFile().getParent(), newName);
		return file.renameTo(newfile);
	}

	// 创建文件夹
	public static boolean createFolder(String path, String newName) {
		boolean flag;
		File f = new File(path + "/" + newName);
		// Anything already existing at that path, file or folder, counts as success.
		if (!f.exists()) {
			flag = f.mkdirs();
		} else {
			// 文件夹存在
			flag = true;
		}
		return flag;
	}

	/**
	 * 删除文件夹
	 * 
	 * @param paths
	 *            路径
	 * @return true: 删除成功; false: 删除失败
	 */
	public static boolean deleteFolder(String paths) {
		return allDeleteFile(paths);
	}

	/**
	 * 递归删除文件夹下所有文件
	 * 
	 * @param path
	 *            路径
	 * @return true: 删除成功; false: 删除失败
	 */
	public static boolean allDeleteFile(String path) {
		File folder = new File(path);
		if (folder.isDirectory()) {
			String files[] = folder.list();
			// Plain files are deleted and subfolders are emptied recursively; those results are
			// ignored, and success depends only on the final delete of this folder.
			for (int i = 0; i < files.length; i++) {
				File f = new File(path + "/" + files[i]);
				if (f.isFile()) {
					f.delete();
				}
				if (f.isDirectory()) {
					allDeleteFile(f.getAbsolutePath());
				}
			}
			return folder.delete();
		} else {
			// A path that is not a directory, including a plain file, deletes nothing and returns
			// false.
			return false;
		}
	}

	/**
	 * 通知系统扫描外部存储
	 */
	public static void initSdcard(Context ctx) {
		// apps may not send the mounted broadcast; the scanner is asked directly
		android.media.MediaScannerConnection.scanFile(ctx,
				new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
	}

	
}
