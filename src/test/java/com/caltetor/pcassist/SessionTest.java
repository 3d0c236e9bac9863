/*
 * Tests the server side of the PC link. TestSupport.startApp brings up MainActivity, and each test
 * opens PcClient connections that send numbered commands with a session number. readReply takes
 * both the command and the session of a request, while readNotice waits for an unsolicited notice
 * by command alone. Checks cover the handshake and battery notices, with the screen and
 * notification that follow a connection, device and storage info fields, a wallpaper set from sent
 * bytes, and several requests on one socket answered in order. stopApp runs after every test.
 */
package com.caltetor.pcassist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.fragment.connect.ConnectDoneFragment;
import com.caltetor.pcassist.fragment.connect.ConnectHelperFragment;
import com.caltetor.pcassist.thread.SessionTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private MainActivity main;

	@Before
	public void start() {
		main = TestSupport.startApp();
	}

	@After
	public void stop() throws Exception {
		TestSupport.stopApp();
	}

	/**
	 * No looper idling here; callers poll through TestSupport.waitFor, because connection events
	 * arrive from other threads.
	 */
	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(com.caltetor.pcassist.R.id.container);
	}

	@Test
	public void persistentConnectionShowsItselfSendsHelloAndBatteryUntilPcCloses() throws Exception {
		PcClient pc = new PcClient();
		// Command 1 with session 7 opens a lasting connection; the first notice back, command 2,
		// starts with SessionTask.ver.
		pc.send(1, 7);
		PcClient.Notice hello = pc.readNotice(2);
		assertEquals(SessionTask.ver, hello.body.readInt());

		// The switch to ConnectDoneFragment with the USB icon, and the single notification, both
		// follow asynchronously, so each is polled for up to 5 s.
		assertTrue(TestSupport.waitFor(() -> shown() instanceof ConnectDoneFragment, 5000));
		ImageView type = (ImageView) main.findViewById(R.id.conntype_image);
		assertEquals(R.drawable.usb_icon, shadowOf(type.getDrawable()).getCreatedFromResId());
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1, 5000));

		// The battery extras come back on notice 302 as four ints, in the order level, scale,
		// status, health.
		main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42)
				.putExtra("scale", 100).putExtra("status", 2).putExtra("health", 3));
		// A condition that never holds makes waitFor a plain 200 ms pause, giving the receiver
		// time to forward the broadcast.
		TestSupport.waitFor(() -> false, 200);
		PcClient.Notice battery = pc.readNotice(302);
		assertEquals(42, battery.body.readInt());
		assertEquals(100, battery.body.readInt());
		assertEquals(2, battery.body.readInt());
		assertEquals(3, battery.body.readInt());

		// Closing the PC end must bring back the guide and clear the notification, which may take
		// up to 8 s.
		pc.close();
		assertTrue(TestSupport.waitFor(() -> shown() instanceof ConnectHelperFragment
				&& shadowOf(notifications).getAllNotifications().isEmpty(), 8000));
	}

	@Test
	public void deviceInfoCarriesModelScreenDensityMakerAndRoot() throws Exception {
		try (PcClient pc = new PcClient()) {
			pc.send(1000, 31);
			// The format string has one letter per field in reply order, and the numbers after it
			// are the keys each field is stored under. So the first five fields land at keys 0 to
			// 4, the seventh at key 7, and the last at key 6; key 14 holds the fourteenth field.
			Map<Integer, Object> info = PcClient.fields(pc.readReply(1000, 31), "siiissiiiiiiiii",
					0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 6);
			assertEquals(Build.MODEL, info.get(0));
			assertEquals(main.getResources().getDisplayMetrics().widthPixels, info.get(1));
			assertEquals(main.getResources().getDisplayMetrics().heightPixels, info.get(2));
			assertEquals(main.getResources().getDisplayMetrics().densityDpi, info.get(3));
			assertEquals(Build.MANUFACTURER, info.get(4));
			assertEquals(1, info.get(14));
		}
	}

	/**
	 * is_music is put only for audio URIs, so image and video rows carry just path and size.
	 */
	private static void media(String uri, String data, long size, int isMusic) {
		ContentValues row = new ContentValues();
		row.put("_data", data);
		row.put("_size", size);
		if (uri.contains("audio"))
			row.put("is_music", isMusic);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), row);
	}

	@Test
	public void storageInfoCarriesSizesCardsAndMediaTotals() throws Exception {
		// Expected totals: music counts only song.mp3, 500, since the ringtone has is_music 0;
		// images 1000+2000=3000; video 4000. These come back at keys 7, 8 and 9.
		media("content://media/external/images/media", "/DCIM/a.jpg", 1000, 0);
		media("content://media/external/images/media", "/DCIM/b.jpg", 2000, 0);
		media("content://media/external/audio/media", "/Music/song.mp3", 500, 1);
		media("content://media/external/audio/media", "/Ringtones/ring.ogg", 7000, 0);
		media("content://media/external/video/media", "/Movies/clip.mp4", 4000, 0);
		try (PcClient pc = new PcClient()) {
			pc.send(1001, 12, 0);
			Map<Integer, Object> info = PcClient.fields(pc.readReply(1001, 12), "lllllllllllls",
					1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
			// Totals come back in whole blocks, so the expectation rounds the card's space down to
			// a multiple of BLOCK_SIZE; with a block of 4096, 10000 bytes would become 8192.
			long block = ShadowStatFs.BLOCK_SIZE;
			assertEquals(500L, info.get(7));
			assertEquals(3000L, info.get(8));
			assertEquals(4000L, info.get(9));
			File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1");
			// the phone memory, system and cache partitions and the cards are on the host's disk
			for (int total : new int[] { 2, 4, 6, 10, 11 })
				assertEquals(card.getTotalSpace() / block * block, info.get(total));
			assertTrue((long) info.get(3) > 0 && (long) info.get(5) > 0);
			assertEquals(info.get(5), info.get(1));
			String cards = (String) info.get(13);
			// Card entries are joined with "<%_sep_%>". The external storage path is marked 1 and
			// its sibling sdcard1 is marked 0.
			assertTrue(cards, cards.contains("1<%_sep_%>" + Environment.getExternalStorageDirectory().getCanonicalPath()));
			assertTrue(cards, cards.contains("0<%_sep_%>" + new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1")));
		}
	}

	@Test
	public void wallpaperSentBecomesTheWallpaper() throws Exception {
		// Lossless PNG of one 8x6 colour lets the exact pixel be checked after the round trip.
		Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xFF336699);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		try (PcClient pc = new PcClient()) {
			// The payload is the byte count followed by the bytes. The raw answer is read int by
			// int: 32, the echoed command and session, 8, and then Integer.MAX_VALUE.
			pc.send(301, 5, png.size(), png.toByteArray());
			assertEquals(32, pc.readInt());
			assertEquals(301, pc.readInt());
			assertEquals(5, pc.readInt());
			assertEquals(8, pc.readInt());
			assertEquals(Integer.MAX_VALUE, pc.readInt());
		}
		WallpaperManager wallpaper = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
		// Width 8 and the fill colour show the sent PNG was decoded and set as the system
		// wallpaper.
		Bitmap set = shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(8, set.getWidth());
		assertEquals(0xFF336699, set.getPixel(3, 3));
	}

	@Test
	public void requestsOnOneSocketAreAnsweredInTurnAndUnknownSkipped() throws Exception {
		try (PcClient pc = new PcClient()) {
			// An unknown command with extra fields goes first, yet both 1000 requests are answered
			// in turn, so it is consumed without breaking the reading of the requests after it.
			pc.send(9999, 1, "ignored", 2L);
			pc.send(1000, 1);
			pc.send(1000, 2);
			assertTrue(pc.readReply(1000, 1).length > 0);
			assertTrue(pc.readReply(1000, 2).length > 0);
		}
	}
}
