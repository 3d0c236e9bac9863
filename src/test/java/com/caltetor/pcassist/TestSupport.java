package com.caltetor.pcassist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.Menu;

import com.android.internal.telephony.ISms;
import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.activity.WakeLocker;
import com.caltetor.pcassist.common.AppManager;
import com.caltetor.pcassist.common.SDCardUtil;
import com.caltetor.pcassist.file.FloderMonitor;
import com.caltetor.pcassist.file.ImageManager;
import com.caltetor.pcassist.fragment.connect.WifiConnectFragment;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.networkUtil.Setting;
import com.caltetor.pcassist.networkUtil.WiFiConnectManager;
import com.caltetor.pcassist.service.ServerService;
import com.caltetor.pcassist.thread.ServerHandlerThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.net.Socket;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import providers.CallLogProvider;
import providers.ContactsProvider;
import providers.MediaProvider;
import providers.SmsProvider;

/**
 * Starts the app under Robolectric as Android would, for the tests and for AppHost, and puts its
 * process-wide state back afterwards (Robolectric keeps static fields from one test to the next).
 */
public class TestSupport {
	public static final int TCP_PORT = 51670;
	public static final int UDP_PORT = 11112;

	static Object getStatic(Class<?> owner, String name, Object target) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void setStatic(Class<?> owner, String name, Object value) {
		setField(owner, name, null, value);
	}

	static void setField(Object target, String name, Object value) {
		setField(target.getClass(), name, target, value);
	}

	private static void setField(Class<?> owner, String name, Object target, Object value) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void resetScreens() {
		setStatic(MainActivity.class, "currentFragmentName", null);
		setStatic(MainActivity.class, "firstPageState", 0);
		setStatic(MainActivity.class, "isInFront", false);
		setStatic(WifiConnectFragment.class, "fragment", null);
	}

	/** A row put into a provider, as the phone's own apps put it; returns its id. */
	public static long row(Uri uri, Object... columns) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columns.length; i += 2)
			values.put((String) columns[i], String.valueOf(columns[i + 1]));
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
	}

	/** One column of the rows that a provider gives, in _id order. */
	public static List<String> column(Uri uri, String column, String selection, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { column }, selection, args, "_id");
		List<String> values = new ArrayList<String>();
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		return values;
	}

	/** Request fields from parts. */
	public static Object[] concat(Object[]... parts) {
		List<Object> all = new ArrayList<Object>();
		for (Object[] part : parts)
			all.addAll(java.util.Arrays.asList(part));
		return all.toArray();
	}

	/** Android's system providers that Robolectric lacks, as stand-ins. */
	public static void registerProviders() {
		provider(SmsProvider.class, "sms");
		provider(CallLogProvider.class, "call_log");
		provider(ContactsProvider.class, "com.android.contacts");
		provider(MediaProvider.class, "media");
	}

	private static void provider(Class<? extends ContentProvider> type, String authority) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		Robolectric.buildContentProvider(type).create(info);
	}

	/** Runs what the main thread has been given, until the condition holds or time is up. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			launchStartedActivities();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	private static ActivityController<MainActivity> main;
	private static boolean mainInFront;

	/** Launches the screens that the app starts on its own, as Android would. */
	public static void launchStartedActivities() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
			if (name.equals(WakeLocker.class.getName()))
				Robolectric.buildActivity(WakeLocker.class, intent).setup();
			else if (name.equals(MainActivity.class.getName()) && main != null) {
				main.newIntent(intent);
				if (!mainInFront)
					main.restart().start().resume();
				mainInFront = true;
			}
		}
	}

	/** Opens the main screen's menu and chooses the item with that title, as the user does. */
	public static void chooseMenuItem(MainActivity main, String title) {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				main.onOptionsItemSelected(menu.getItem(i));
	}

	/** The user turns the phone, and Android makes MainActivity anew. */
	public static MainActivity turnPhone() {
		return main.recreate().get();
	}

	/** The user leaves MainActivity for another app. */
	public static void sendMainToBack() {
		main.pause().stop();
		mainInFront = false;
	}

	/**
	 * The phone's storage volumes, as Android reports them: the primary one at the external
	 * storage directory, with the camera's DCIM/Camera that Android makes there, and a removable
	 * card beside it, both mounted, with the sizes of the host's disk that holds them, as have the
	 * phone's own data, system and cache partitions. The mount stand-in lists the volumes from
	 * $PCASSIST_PROPS.volumes.
	 */
	public static File addStorageVolumes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File primary = Environment.getExternalStorageDirectory();
		new File(primary, "DCIM/Camera").mkdirs();
		StorageManager storage = setStorageVolume(primary);
		File card = new File(primary.getParentFile(), "sdcard1");
		card.mkdirs();
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "SD card",
				UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
		try {
			String internal = primary.getCanonicalPath();
			Files.write(Paths.get(System.getenv("PCASSIST_PROPS") + ".volumes"), (internal + " primary\n" + card + " removable\n").getBytes());
			int total = (int) (card.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), free = (int) (card.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
					usable = (int) (card.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
			for (String path : new String[] { internal, card.getPath(), Environment.getDataDirectory().getPath(),
					Environment.getRootDirectory().getPath(), Environment.getDownloadCacheDirectory().getPath() })
				ShadowStatFs.registerStats(path, total, free, usable);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return card;
	}

	/** The phone's primary storage volume alone, at this path. */
	public static StorageManager setStorageVolume(File primary) {
		StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
		shadowOf(storage).resetStorageVolumeList();
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", primary, "Internal storage",
				UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
		setStatic(SDCardUtil.class, "sdcardsBuffer", null);
		return storage;
	}

	/**
	 * The phone's SMS service, which SmsManager asks before it sends; Robolectric's SmsManager
	 * then records what is sent, standing in for the radio.
	 */
	public static class SmsService {
		public IBinder asBinder() {
			return new Binder();
		}
	}

	/**
	 * The app as a user starts it: the launcher screen, then its service with the PC server,
	 * with UDP broadcasts pointed at this machine.
	 */
	public static MainActivity startApp() {
		resetScreens();
		setUpNativeGraphics();
		// Android's own DOM, which keeps attributes in document order as the app expects
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new SmsService()));
		registerProviders();
		addStorageVolumes();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.caltetor.net.k", 0).edit()
				.putString(Setting.BroadcastAddressName, "127.0.0.1").commit();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		mainInFront = true;
		Robolectric.buildService(ServerService.class).create();
		if (!waitFor(TestSupport::serverIsUp, 10000))
			throw new AssertionError("no server on port " + TCP_PORT);
		return main.get();
	}

	/**
	 * Robolectric's native graphics look up their JNI classes on the first decode from a file, and
	 * that lookup aborts the process when it first runs on a thread other than the main one; the
	 * app decodes images on its own threads, so the lookup runs here first.
	 */
	private static void setUpNativeGraphics() {
		try {
			File file = File.createTempFile("graphics", ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			BitmapFactory.decodeFile(file.getPath());
			file.delete();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean serverIsUp() {
		ServerHandlerThread server = ServerHandlerThread.getInstance();
		return server != null && getStatic(ServerHandlerThread.class, "mServerSocket", server) != null;
	}

	/** Ends the PC server and the connections, so that the next test starts a new process's. */
	public static void stopApp() throws Exception {
		ServerHandlerThread server = ServerHandlerThread.getInstance();
		if (server != null) {
			server.stopServer();
			server.join(5000);
			if (server.isAlive())
				throw new AssertionError("the PC server did not stop");
			setStatic(ServerHandlerThread.class, "sInstance", null);
		}
		PcPersistentConnect connect = PcPersistentConnect.getInstance();
		Timer timer = (Timer) getStatic(PcPersistentConnect.class, "mTimer", connect);
		if (timer != null)
			timer.cancel();
		Socket permanent = connect.getSocket();
		if (permanent != null)
			permanent.close();
		setStatic(PcPersistentConnect.class, "instance", null);
		WiFiConnectManager.getInstance().stop();
		setField(WiFiConnectManager.getInstance(), "_isConnected", false);
		setStatic(ServerService.class, "messageHandler", null);
		FloderMonitor.getInstance().stop();
		setField(FloderMonitor.getInstance(), "watched", new ArrayList<Object>());
		setField(FloderMonitor.getInstance(), "processors", new ArrayList<Object>());
		setStatic(AppManager.class, "apps", new HashMap<Object, Object>());
		setStatic(AppManager.class, "AppsCount", 0);
		setStatic(AppManager.class, "AppsTotalSize", 0L);
		setStatic(AppManager.class, "isProcess", false);
		setStatic(SDCardUtil.class, "sdcardsBuffer", null);
		setStatic(ImageManager.class, "isCheckSDEscaped", false);
		setStatic(ImageManager.class, "sourceSymlink", null);
		setStatic(ImageManager.class, "targetSymlink", null);
		main = null;
	}
}
