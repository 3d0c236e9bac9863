/*
 * Answers app-information requests from a stream connection and keeps a shared cache of
 * per-package storage sizes. Request handlers read a socket id, and sometimes a package name, then
 * serialize ApplicationInfo and PackageInfo fields with MessagePack field ids 0 to 18 plus a
 * closing 0xFFFF field. The framed reply carries a command code, the socket id and two length
 * words before the payload. Sizes come from asynchronous PkgSizeObserver callbacks that fill the
 * static apps map and AppsTotalSize under the AppManager class lock, and the total is pushed over
 * PcPersistentConnect as notify 303.
 */
package com.caltetor.pcassist.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;

import com.caltetor.pcassist.main.GlobalApplication;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppManager
{
	/**
	 * Created lazily by getInstance; the size cache and counters below are static, so every caller
	 * shares them whatever instance it holds.
	 */
	public static AppManager appmanager = null;
	private AppManager()
	{
	}

	/**
	 * Synchronized so two threads calling at once cannot both see null and create separate
	 * instances.
	 */
	public synchronized static AppManager getInstance()
	{
		if(appmanager == null)
		{
			appmanager = new AppManager();
		}

		return appmanager;
	}

	private static String TAG = "APPMANAGER";
	/**
	 * Sum of cache, code and data bytes over the entries in apps; PkgSizeObserver raises it,
	 * onUninstallApk lowers it, and a new full calculation resets it to 0.
	 */
	static long AppsTotalSize = 0;

	/**
	 * Number of size queries issued by the last full calculation; 0 means none has run, so the
	 * next calcAppsTotalSize starts one.
	 */
	static int AppsCount = 0;
	/**
	 * Callbacks received during the current full calculation; the total is announced once this
	 * reaches AppsCount.
	 */
	static int processed = 0;
	/**
	 * Set while a full calculation is in flight; calcAppsTotalSize does nothing while it is true,
	 * and PkgSizeObserver uses it to choose between counting and per-package notifications.
	 */
	static boolean isProcess = false;
	/**
	 * Size details keyed by package name; readers treat a missing key as sizes of 0.
	 */
	static HashMap<String, AppDetailsInfo> apps = new HashMap<String, AppDetailsInfo>();

	static byte[] mbyte;
	static final int Magic_Field = 0xFFFF;
	/**
	 * Payload size in bytes at which getAppsInfo sends its buffer as one chunk and starts a new
	 * one.
	 */
	static final int Line_MaxSize = 2048;

	/**
	 * GET_UNINSTALLED_PACKAGES also counts packages removed with their data kept, so the result
	 * can exceed the number of installed apps.
	 */
	public static int getAppNum(Context context)
	{
		PackageManager pManager = context.getPackageManager();
		List<ApplicationInfo> listInfo = pManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		return listInfo.size();
	}

	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		// A BitmapDrawable hands back its own bitmap; any other drawable is rendered onto a new
		// ARGB_8888 bitmap.
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable)
		{
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
		}
		else
		{
			// Drawables without an intrinsic size report -1; they are drawn 96x96.
			int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 96;
			int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 96;
			bitmap = Bitmap.createBitmap(
					w,
					h,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Without bounds a drawable has an empty rectangle and draws nothing onto the canvas.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public static byte[] Bitmap2Bytes(Bitmap bm)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 does not change the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();

	}

	/**
	 * Reads a socket id and a package name, then replies with command 2002 carrying one record
	 * from genAppStream. An unknown package or a stream failure is printed and no reply is
	 * written.
	 */
	public void getAppInfo(Context context, DataInputStream is,
			DataOutputStream out)
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
		PackageManager pm = context.getPackageManager();
		try
		{
			int socketID = is.readInt();
			String packageName = MessagePack.readStringValue(is);
			PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
			genAppStream(buf, pkgInfo, pm);
			buf.flush();
			// For a 300-byte record the header words are 312, 2002, the socket id, 304 and 300,
			// followed by the record bytes.
			int lineSize = 12 + buf.size();
			out.writeInt(lineSize);
			out.writeInt(2002);
			out.writeInt(socketID);
			out.writeInt(buf.size() + 4);
			out.writeInt(buf.size());
			out.write(buf.toByteArray());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Appends one app record: fields 0 to 12 from ApplicationInfo, with field 11 the full-size PNG
	 * icon, fields 13 to 15 the cached data, code and cache sizes, 16 to 18 version code, version
	 * name and package name, then field 0xFFFF. Sizes are 0 when the package is not yet in apps.
	 * An IOException is printed, and fields already written stay in buffer.
	 */
	public void genAppStream(ByteArrayOutputStream buffer, PackageInfo pkgInfo,
			PackageManager pm)
	{
		ApplicationInfo info = pkgInfo.applicationInfo;
		{
			long datasize = 0;
			long codesize = 0;
			long cachesize = 0;
			try
			{
				Bitmap iconBitmap = drawableToBitmap(info.loadIcon(pm));
				byte[] iconBytes = Bitmap2Bytes(iconBitmap);

				MessagePack.writeFieldValue(buffer, 0, info.taskAffinity);
				MessagePack.writeFieldValue(buffer, 1, info.permission);
				MessagePack.writeFieldValue(buffer, 2, info.processName);
				MessagePack.writeFieldValue(buffer, 3, info.className);
				MessagePack.writeFieldValue(buffer, 4, info.theme);
				MessagePack.writeFieldValue(buffer, 5, info.flags);
				MessagePack.writeFieldValue(buffer, 6, info.sourceDir);
				MessagePack.writeFieldValue(buffer, 7, info.publicSourceDir);
				MessagePack.writeFieldValue(buffer, 8, info.dataDir);
				MessagePack.writeFieldValue(buffer, 9, info.uid);
				MessagePack.writeFieldValue(buffer, 10, info.targetSdkVersion);
				MessagePack.writeFieldValue(buffer, 11, iconBytes);
				MessagePack.writeFieldValue(buffer, 12, info.loadLabel(pm)
						.toString());
				if (apps.containsKey(info.packageName))
				{
					AppDetailsInfo appInfo = apps.get(info.packageName);
					datasize = appInfo.getDatasize();
					codesize = appInfo.getCodesize();
					cachesize = appInfo.getCachesize();
				}

				MessagePack.writeFieldValue(buffer, 13, datasize);
				MessagePack.writeFieldValue(buffer, 14, codesize);
				MessagePack.writeFieldValue(buffer, 15, cachesize);
				MessagePack.writeFieldValue(buffer, 16, pkgInfo.versionCode);
				MessagePack.writeFieldValue(buffer, 17, pkgInfo.versionName);
				MessagePack.writeFieldValue(buffer, 18, info.packageName);
				MessagePack.writeFieldValue(buffer, Magic_Field, Magic_Field);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Streams one record per installed package in reply to a request carrying only a socket id.
	 * The first frame's length words count only the bytes of that first chunk, not the whole
	 * listing; each later chunk follows as a bare size word plus its bytes.
	 */
	public void getAppsInfo(Context context, DataInputStream is,
			DataOutputStream out)
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> listInfo = pm
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		boolean isSendHeader = false;
		try
		{

			int socketId = is.readInt();
			{
				Iterator<PackageInfo> iterator = listInfo.iterator();
				while (iterator.hasNext())
				{
					PackageInfo pkg = iterator.next();
					ApplicationInfo info = pkg.applicationInfo;
					{
						try
						{

							long datasize = 0;
							long codesize = 0;
							long cachesize = 0;
							Bitmap iconBitmap = drawableToBitmap(info
									.loadIcon(pm));
							// Icons taller than 100 pixels are scaled to 96x96 without keeping the
							// aspect ratio; a 72x72 icon is sent as is.
							if (iconBitmap.getHeight() > 100)
							{
								iconBitmap = Bitmap.createScaledBitmap(
										iconBitmap, 96, 96, false);
							}
							byte[] iconBytes = Bitmap2Bytes(iconBitmap);
							MessagePack.writeFieldValue(buf, 0,
									info.taskAffinity);
							MessagePack.writeFieldValue(buf, 1,
									info.permission);
							MessagePack
									.writeFieldValue(buf, 2, info.processName);
							MessagePack.writeFieldValue(buf, 3, info.className);
							MessagePack.writeFieldValue(buf, 4, info.theme);
							MessagePack.writeFieldValue(buf, 5, info.flags);
							MessagePack.writeFieldValue(buf, 6, info.sourceDir);
							MessagePack.writeFieldValue(buf, 7,
									info.publicSourceDir);
							MessagePack.writeFieldValue(buf, 8, info.dataDir);
							MessagePack.writeFieldValue(buf, 9, info.uid);
							MessagePack.writeFieldValue(buf, 10,
									info.targetSdkVersion);
							MessagePack.writeFieldValue(buf, 11, iconBytes);
							MessagePack.writeFieldValue(buf, 12, info
									.loadLabel(pm).toString());
							// Packages whose sizes have not been computed report 0 in fields 13 to
							// 15.
							if (apps != null
									&& apps.containsKey(info.packageName))
							{
								AppDetailsInfo appInfo = apps
										.get(info.packageName);
								datasize = appInfo.getDatasize();
								codesize = appInfo.getCodesize();
								cachesize = appInfo.getCachesize();
							}

							MessagePack.writeFieldValue(buf, 13, datasize);
							MessagePack.writeFieldValue(buf, 14, codesize);
							MessagePack.writeFieldValue(buf, 15, cachesize);
							MessagePack.writeFieldValue(buf, 16,
									pkg.versionCode);
							MessagePack.writeFieldValue(buf, 17,
									pkg.versionName);
							MessagePack.writeFieldValue(buf, 18,
									info.packageName);
							MessagePack.writeFieldValue(buf, Magic_Field,
									Magic_Field);

							// Send in chunks once the buffer is large enough;
							// only the first chunk carries the header
							if (buf.size() >= Line_MaxSize)
							{
								buf.flush();
								if (!isSendHeader)
								{
									isSendHeader = true;
									writeHeadPack(out,
											2000,
											socketId, buf);
								}
								else
								{
									out.writeInt(buf.size());
									out.write(buf.toByteArray());
								}
								buf.reset();
							}
						}
						catch (IOException e)
						{
							// An IOException while building one record is printed and the loop
							// goes on with the next package.
							e.printStackTrace();
						}

					}
				}
				// If no chunk went out yet, the header frame is sent even with an empty buf, so
				// the requester gets a frame when there are no records; otherwise only a non-empty
				// remainder is sent.
				buf.flush();
				if (!isSendHeader)
				{
					writeHeadPack(out, 2000,
							socketId, buf);
				}
				else
				{
					if (buf.size() > 0)
					{
						out.writeInt(buf.size());
						out.write(buf.toByteArray());
					}

				}

			}
		}

		catch (Exception e)
		{
			// Any other failure, such as a closed output stream, ends the listing after logging;
			// chunks already sent stay sent.
			Log.v(TAG, e.toString());
		}
		finally
		{
			try
			{
				buf.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes the same framing that getAppInfo and movePackageByName build inline: payload plus 12,
	 * command code, socket id, payload plus 4, payload size, then the payload.
	 */
	private void writeHeadPack(DataOutputStream out, int commandType,
			int socketId, ByteArrayOutputStream buf) throws IOException
	{
		int lineSize = 12 + buf.size();
		out.writeInt(lineSize);
		out.writeInt(commandType);
		out.writeInt(socketId);
		out.writeInt(buf.size() + 4);
		out.writeInt(buf.size());
		out.write(buf.toByteArray());
	}

	public static long getAppsTotalSize()
	{
		return AppsTotalSize;
	}

	/**
	 * Returns the total capacity of the data partition in bytes, not its free space.
	 */
	private static long getEnvironmentSize()
	{
		File dataDirectory = Environment.getDataDirectory();
		String path = dataDirectory.getPath();
		StatFs statFs = new StatFs(path);
		// Holding blockSize as a long makes the product 64-bit; in int arithmetic 1,000,000 blocks
		// of 4096 bytes (4,096,000,000) would overflow.
		long blockSize = statFs.getBlockSize();
		return statFs.getBlockCount() * blockSize;
	}

	public void deleteAppCache()
	{
		PackageManager pManager = GlobalApplication.getAppContext()
				.getPackageManager();
		// Each reflection failure below is only printed, and then no 2005 notification is sent.
		try
		{
			// Hidden API: requesting almost the whole data partition makes the system clear app caches
			Method method = pManager.getClass().getMethod(
					"freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class);
			method.invoke(pManager, getEnvironmentSize() - 1,
					new IPackageDataObserver.Stub()
					{
						@Override
						public void onRemoveCompleted(String packageName,
								boolean succeeded) throws RemoteException
						{
							Log.v(TAG, "clear" + packageName);
							try
							{
								// Notify 2005 goes out only while the persistent connection is
								// open; otherwise the completion is just logged.
								if (!PcPersistentConnect.getInstance()
										.isClosed())
								{
									PcPersistentConnect.getInstance()
											.sendNotify(
													2005);
								}
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					});
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	public static PackageInfo getPackageInfo(Context context, String packageName)
			throws PackageManager.NameNotFoundException
	{
		PackageManager pm = context.getPackageManager();
		return pm.getPackageInfo(packageName, 0);
	}

	/**
	 * Reads a socket id and package name, calls movePackage with flag 2, which selects external
	 * storage, and replies with command 1007: field 0 the package name, field 1 set to 1 on
	 * success and 0 otherwise.
	 */
	public void movePackageByName(Context context, DataInputStream is,
			DataOutputStream out)
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
		try
		{
			int socketID = is.readInt();
			String packageName = MessagePack.readStringValue(is);
			Boolean success = movePackage(context, packageName, 2);
			MessagePack.writeFieldValue(buf, 0, packageName);
			MessagePack.writeFieldValue(buf, 1, success ? 1 : 0);
			buf.flush();
			// Example: a 40-byte payload gives lineSize 52.
			int lineSize = 12 + buf.size();
			out.writeInt(lineSize);
			out.writeInt(1007);
			out.writeInt(socketID);
			out.writeInt(buf.size() + 4);
			out.writeInt(buf.size());
			out.write(buf.toByteArray());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Moves an app by reinstalling its own APK with pm install -r as root: flag 1 selects internal
	 * storage, any other value external. Returns false when the package is not found, root is
	 * unavailable, or the command fails or throws.
	 */
	public Boolean movePackage(Context context, String packageName, int flag)
	{
		Boolean bRet = false;
		String strApkPath = null;
		PackageManager pManager = context.getPackageManager();
		try
		{
			ApplicationInfo applicationInfo = pManager.getApplicationInfo(
					packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			strApkPath = applicationInfo.sourceDir;
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
		}
		// strApkPath stays null when the lookup failed, which leads straight to returning false.
		if (null != strApkPath)
		{
			bRet = false;
			if (RootTools.hasRootPermission())
			{
				MediaUtils.setFilePermissionsAllRWX(strApkPath);
				// -f installs to internal storage, -s to external storage
				String cmd = flag == 1 ? String.format(
						"pm install -r -f %s", strApkPath) : String.format(
						"pm install -r -s %s", strApkPath);
				try
				{
					if (RootTools.runRootCommand(cmd))
						bRet = true;
					else
						bRet = false;
				}
				catch (Exception e)
				{
					bRet = false;
				}
			}
		}
		return bRet;
	}

	/**
	 * Queries one package's sizes; outside a full calculation the observer then sends notify 303
	 * with the new total and 2003 with the package name.
	 */
	public void onInstallApk(Context context, String packageName)
	{
		PackageManager pManager = context.getPackageManager();
		pManager.getPackageSizeInfo(packageName, new PkgSizeObserver());

	}

	/**
	 * Under the class lock, subtracts the cached sizes from AppsTotalSize, drops the entry and
	 * pushes the new total as notify 303. Example: a 900 MB total minus an app with 50 cache, 100
	 * code and 30 data gives 720 MB. Packages missing from apps change nothing and send nothing.
	 */
	public void onUninstallApk(Context context, String packageName)
	{
		synchronized(AppManager.class)
		{
		if (apps.containsKey(packageName))
		{
			AppDetailsInfo appInfo = apps.get(packageName);
			AppsTotalSize -= appInfo.getCachesize() + appInfo.getCodesize()
					+ appInfo.getDatasize();
			try
			{
				apps.remove(packageName);
				PcPersistentConnect.getInstance().sendNotify(
						303,
						MessagePack.longToByteArray(AppsTotalSize));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		}
	}

	/**
	 * Returns at once while a calculation runs. isForceCalc clears the cache so a new calculation
	 * starts; when AppsCount is 0, one size query per installed package is issued; otherwise the
	 * cached total is sent right away as notify 303.
	 */
	public void calcAppsTotalSize(Context context, Boolean isForceCalc)
	{
		synchronized(AppManager.class)
		{
			if(!isProcess)
			{
				if (isForceCalc)
				{
					AppsCount = 0;
					apps.clear();
				}
				if (AppsCount == 0)
				{
					isProcess = true;
					AppsTotalSize = 0;
					processed = 0;
					PackageManager pManager = context.getPackageManager();
					List<PackageInfo> appPacks = pManager.getInstalledPackages(0);
					// Callbacks take the same class lock, so they wait until this loop has set the
					// final AppsCount and cannot see processed reach a partial count.
					for (PackageInfo packageInfo : appPacks)
					{
						pManager
						.getPackageSizeInfo(packageInfo.applicationInfo.packageName,
								new PkgSizeObserver());
						AppsCount += 1;
					}
				}
				else
				{
					try
					{
						PcPersistentConnect.getInstance().sendNotify(
								303,
								MessagePack.longToByteArray(AppsTotalSize));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
	}

	/**
	 * Receives one package's sizes on a binder thread and merges them into the shared cache under
	 * the AppManager class lock.
	 */
	public static class PkgSizeObserver extends IPackageStatsObserver.Stub
	{
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException
		{
			synchronized(AppManager.class)
			{
				long cachesize = pStats.cacheSize;
				long datasize = pStats.dataSize;
				long codesize = pStats.codeSize;
				if (apps == null)
				{
					apps = new HashMap<String, AppDetailsInfo>();
				}
				// The first result for a package is stored and counted; later ones leave both unchanged.
				if (!apps.containsKey(pStats.packageName))
				{
					AppDetailsInfo info = new AppDetailsInfo();
					info.setPackageName(pStats.packageName);
					info.setCachesize(cachesize);
					info.setDatasize(datasize);
					info.setCodesize(codesize);
					apps.put(info.getPackageName(), info);
					AppsTotalSize += cachesize + datasize + codesize;
				}

				// During a full calculation each callback is counted; the one that brings
				// processed up to AppsCount, say the 120th of 120, sends the total and clears
				// isProcess. Outside a calculation every result sends notify 303 with the total
				// and 2003 with the package name.
				if (isProcess)
				{
					++processed;
					if (processed >= AppsCount)
					{
						try
						{
							PcPersistentConnect.getInstance().sendNotify(
									303,
									MessagePack.longToByteArray(AppsTotalSize));
							isProcess = false;
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					try
					{
						PcPersistentConnect.getInstance().sendNotify(
								303,
								MessagePack.longToByteArray(AppsTotalSize));

						byte[] bytesPackage = MessagePack
								.StringToByteArray(pStats.packageName);
						PcPersistentConnect.getInstance().sendNotify(
								2003,
								bytesPackage);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			
		}
	}
}
