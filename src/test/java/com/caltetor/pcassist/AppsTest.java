/*
 * Drives the app-management commands over PcClient against packages added to the phone's package
 * manager: listing every app, reading one, moving one, and the notices that follow cache clearing
 * and package broadcasts. Each test starts the app before it and stops it after. install puts a
 * package with fixed version and sizes in place, and field and PcClient.records turn reply
 * payloads into maps keyed by field id.
 */
package com.caltetor.pcassist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
	/**
	 * One letter per field id in IDS, positions 0 to 18; the asserts read field 16 (letter i) as
	 * the int 21 and fields 12, 17 and 18 (letter s) as text.
	 */
	private static final String FIELDS = "ssssiisssiissllliss";
	private static final int[] IDS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };

	@Before
	public void start() {
		TestSupport.startApp();
	}

	@After
	public void stop() throws Exception {
		TestSupport.stopApp();
	}

	/** An app installed on the phone, with its APK file and sizes. */
	private static PackageInfo install(String name, String label, boolean apkThere) throws Exception {
		PackageInfo app = new PackageInfo();
		app.packageName = name;
		app.versionName = "2.1";
		app.versionCode = 21;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = name;
		app.applicationInfo.nonLocalizedLabel = label;
		app.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		// The APK path is under external storage; when apkThere is false the path is still set but
		// no file exists there, which gives the move test its failing case.
		File apk = new File(Environment.getExternalStorageDirectory(), name + ".apk");
		if (apkThere)
			apk.createNewFile();
		app.applicationInfo.sourceDir = apk.getPath();
		// These sizes add up to 1000 + 200 + 30 = 1230, the total the 303 notice reports once
		// org.example.fresh is installed.
		PackageStats stats = new PackageStats(name);
		stats.codeSize = 1000;
		stats.dataSize = 200;
		stats.cacheSize = 30;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(app, stats);
		return app;
	}

	/**
	 * Parses one reply payload with the shared field letters and returns the named field as text,
	 * so an absent field comes back as the string null.
	 */
	private static String field(byte[] payload, int name) throws Exception {
		return String.valueOf(PcClient.fields(payload, FIELDS, IDS).get(name));
	}

	@Test
	public void appsAreListedWithLabelVersionAndIconAndOneIsRead() throws Exception {
		install("org.example.notes", "Notes", true);
		install("org.example.plain", "Plain", true);
		// an icon with no size of its own
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setUnbadgedApplicationIcon(
				"org.example.plain", new android.graphics.drawable.ColorDrawable(0xFF00FF00));
		try (PcClient pc = new PcClient()) {
			pc.send(2000, 81);
			// The first reply may lag; waitFor polls hasReply for up to 20 s before it is read.
			assertTrue(TestSupport.waitFor(pc::hasReply, 20000));
			byte[] first = pc.readReply(2000, 81);
			java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
			all.write(first);
			// The first reply holds only part of the list; after finishSending the rest arrives as
			// length-prefixed chunks, appended until the stream ends with EOFException.
			pc.finishSending();
			try {
				while (true)
					all.write(pc.readBytes(pc.readInt()));
			} catch (java.io.EOFException end) {
			}
			List<Map<Integer, Object>> apps = PcClient.records(all.toByteArray(), FIELDS, IDS);
			Map<Integer, Object> notes = null, plain = null;
			for (Map<Integer, Object> app : apps)
				if ("org.example.notes".equals(app.get(18)))
					notes = app;
				else if ("org.example.plain".equals(app.get(18)))
					plain = app;
			assertTrue(((String) plain.get(11)).length() > 0);
			assertEquals("Notes", notes.get(12));
			assertEquals("2.1", notes.get(17));
			assertEquals(21, notes.get(16));
			assertTrue(((String) notes.get(11)).length() > 0);
		}
		try (PcClient pc = new PcClient()) {
			pc.send(2002, 82, "org.example.notes");
			assertTrue(TestSupport.waitFor(pc::hasReply, 20000));
			byte[] one = pc.readReply(2002, 82);
			assertEquals("Notes", field(one, 12));
			assertEquals("org.example.notes", field(one, 18));
		}
	}

	private static Map<Integer, Object> move(PcClient pc, int session, String name) throws Exception {
		pc.send(1007, session, name);
		byte[] payload = pc.readReply(1007, session);
		// The frame length readReply leaves in lineSize is 12 more than the payload it carries.
		assertEquals(12 + payload.length, pc.lineSize);
		return PcClient.fields(payload, "si", 0, 1);
	}

	@Test
	public void moveToCardRunsTheRootCommandAndRepliesItsResult() throws Exception {
		install("org.example.movable", "Movable", true);
		install("org.example.broken", "Broken", false);
		try (PcClient pc = new PcClient()) {
			// Result 1 when the APK file exists; 0 when it is missing or the package was never
			// installed.
			assertEquals(1, move(pc, 83, "org.example.movable").get(1));
			assertEquals(0, move(pc, 84, "org.example.broken").get(1));
			assertEquals(0, move(pc, 85, "org.example.missing").get(1));
		}
	}

	@Test
	public void clearingCachesAndInstallingOrRemovingAppsAreNoticed() throws Exception {
		try (PcClient notices = new PcClient(); PcClient pc = new PcClient()) {
			notices.send(1, 0);
			notices.readNotice(2);
			pc.send(2005, 86);
			// The condition never holds, so this waits the full 300 ms and gives the phone time to
			// send its notice.
			TestSupport.waitFor(() -> false, 300);
			assertEquals(2005, notices.readNotice(2005).command);

			install("org.example.fresh", "Fresh", true);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
					Uri.parse("package:org.example.fresh")));
			TestSupport.waitFor(() -> false, 300);
			PcClient.Notice added = notices.readNotice(2001);
			// The 2001 notice's int is 1 after the add and 4 after the removal below; the package
			// name follows its first eight bytes.
			assertEquals(1, added.body.readInt());
			assertEquals("org.example.fresh", new String(added.bytes, 8, added.bytes.length - 8, "UTF-8"));
			assertEquals(1230L, notices.readNotice(303).body.readLong());
			PcClient.Notice size = notices.readNotice(2003);
			assertEquals("org.example.fresh", new String(size.bytes, 4, size.bytes.length - 4, "UTF-8"));

			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
					Uri.parse("package:org.example.fresh")));
			TestSupport.waitFor(() -> false, 300);
			// With the only added app removed, the 303 total falls back to 0.
			assertEquals(0L, notices.readNotice(303).body.readLong());
			PcClient.Notice removed = notices.readNotice(2001);
			assertEquals(4, removed.body.readInt());
		}
	}
}
