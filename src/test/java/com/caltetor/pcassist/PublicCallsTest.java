/*
 * Calls the app's helper classes directly, without the TCP protocol, against Robolectric's media
 * store, file system and system services. Rows go into MediaStore tables through TestSupport, and
 * files are made with ImagesTest.photo and FilesTest.file. Each test then asserts what the helpers
 * return or what they leave behind in the store, on disk or in shadowed services. One test opens a
 * PcClient notice connection to catch the notice sent when FileCleaner removes a photo.
 */
package com.caltetor.pcassist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.ScreenCap.ScreenCapNative;
import com.caltetor.pcassist.common.AppManager;
import com.caltetor.pcassist.common.Base64Util;
import com.caltetor.pcassist.common.DataCompression;
import com.caltetor.pcassist.common.FileUtil;
import com.caltetor.pcassist.common.JsonUtils;
import com.caltetor.pcassist.common.MediaUtils;
import com.caltetor.pcassist.common.PhoneInfoUtil;
import com.caltetor.pcassist.common.SDCardInfo;
import com.caltetor.pcassist.common.SDCardUtil;
import com.caltetor.pcassist.common.StorageStatus;
import com.caltetor.pcassist.file.FileCleaner;
import com.caltetor.pcassist.file.FileManager;
import com.caltetor.pcassist.file.ThumbnailCreater;
import com.caltetor.pcassist.objects.AudioStruct;
import com.caltetor.pcassist.objects.Ebook;
import com.caltetor.pcassist.objects.FileStruct;
import com.caltetor.pcassist.objects.Ringtone;
import com.caltetor.pcassist.objects.VideoStruct;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
	private Context context;
	private ContentResolver resolver;
	/**
	 * Robolectric's external storage root, under which most files here are made.
	 */
	private File root;

	@Before
	public void start() {
		TestSupport.startApp();
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		root = Environment.getExternalStorageDirectory();
	}

	@After
	public void stop() throws Exception {
		TestSupport.stopApp();
	}

	@Test
	public void mediaListsAndCountsComeFromTheMediaStore() throws Exception {
		// A music row (is_music 1) and a ringtone row (is_music 0) go in, and the music list and
		// count must hold only the first.
		TestSupport.row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/Music/a.mp3", "_display_name", "a.mp3", "_size", 300,
				"title", "Song", "artist", "Band", "album", "First", "is_music", 1, "date_modified", 9, "duration", 180000);
		TestSupport.row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/Ringtones/r.ogg", "is_music", 0, "is_ringtone", 1);
		long video = TestSupport.row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", "/Movies/m.mp4", "title", "Clip", "duration", 5000);
		// The thumbnail row is tied by video_id to the video's row id, and getVideoList reports
		// its path as thumbnailPath.
		TestSupport.row(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "_data", "/Movies/.thumbnails/m.jpg", "video_id", video);
		TestSupport.row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", "/DCIM/p.jpg", "_size", 1234);
		List<AudioStruct> music = MediaUtils.getMusicList(context);
		assertEquals(1, music.size());
		assertEquals("Song", music.get(0).title);
		assertEquals("Band", music.get(0).artist);
		assertEquals(180000, music.get(0).duration);
		assertTrue(music.get(0).isMusic);
		assertEquals(1, MediaUtils.getMusicNum(context));
		List<VideoStruct> videos = MediaUtils.getVideoList(context);
		assertEquals("/Movies/.thumbnails/m.jpg", videos.get(0).thumbnailPath);
		assertEquals(1, MediaUtils.getVideoNum(context));
		assertEquals(1234, MediaUtils.getImageList(context).get(0).size);
		assertEquals(1, MediaUtils.getImageNum(context));

		// Ebooks are looked for in /sdcard/ebook, not under root. The upper-case .TXT name is
		// listed and the PDF is not; size 9 is the byte length of "once upon".
		File books = new File("/sdcard/ebook");
		try {
			FilesTest.file(books, "novel.TXT", "once upon");
			FilesTest.file(books, "manual.pdf", "%PDF");
			List<Ebook> ebooks = MediaUtils.getEbookList(context);
			assertEquals(1, ebooks.size());
			assertEquals("novel.TXT", ebooks.get(0).name);
			assertEquals(9, ebooks.get(0).size);
		} finally {
			// Cleanup deletes the files, the folder and its parent; File.delete leaves a non-empty
			// folder in place, so /sdcard goes only if nothing else is in it.
			for (File book : books.listFiles())
				book.delete();
			books.delete();
			books.getParentFile().delete();
		}
	}

	@Test
	public void wallpaperAndRingtoneAreSetFromFiles() throws Exception {
		// photo() makes a PNG 64 pixels wide, the width then read back from the wallpaper shadow.
		File picture = ImagesTest.photo(root, "wall.png");
		assertTrue(MediaUtils.setWallpaper(context, picture.getPath()));
		assertEquals(64, shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
		assertFalse(MediaUtils.setWallpaper(context, new File(root, "none.png").getPath()));

		File tone = FilesTest.file(root, "Ringtones/bell.ogg", "OggS tone");
		Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// This row has is_music 0 and no ringtone flag, yet it must come first of the two
		// ringtones listed; old.ogg carries is_ringtone 1.
		long id = TestSupport.row(audio, "_data", tone.getPath(), "title", "Bell", "is_music", 0);
		TestSupport.row(audio, "_data", FilesTest.file(root, "Ringtones/old.ogg", "OggS").getPath(), "title", "Old", "is_ringtone", 1);
		assertTrue(MediaUtils.setRingtone(context, MediaUtils.RINGTONE, tone.getPath()));
		// The default ringtone URI must be the row id appended to the content URI for the file's
		// path.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(tone.getPath()), id),
				RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		List<Ringtone> ringtones = MediaUtils.getRingtonesList(context, MediaUtils.RINGTONE);
		assertEquals(2, ringtones.size());
		assertEquals(tone.getPath(), ringtones.get(0).path);
		// A missing file must not be set as the alarm.
		assertFalse(MediaUtils.setRingtone(context, MediaUtils.ALARM, new File(root, "none.ogg").getPath()));
	}

	@Test
	public void fileHelpersTraverseCopyRenameCreateAndDelete() throws Exception {
		File photos = new File(root, "Pictures");
		// The tree holds a JPEG, a PNG in a subfolder, a JPEG in a hidden .thumbnails folder and a
		// text file, so the counts below depend on how each helper treats subfolders, hidden
		// folders and non-images.
		ImagesTest.photo(photos, "a.jpg");
		ImagesTest.photo(new File(photos, "trip"), "b.png");
		ImagesTest.photo(new File(photos, ".thumbnails"), "t.jpg");
		FilesTest.file(photos, "notes.txt", "text");
		List<FileStruct> found = FileUtil.traverseByPath(photos.getPath());
		assertEquals(2, found.size());
		// On the trip folder, traverseByPaths returns 3 entries where traverseByPath returns 1.
		assertEquals(3, FileUtil.traverseByPaths(new File(photos, "trip").getPath()).size());
		assertEquals(1, FileUtil.traverseByPath(new File(photos, "trip").getPath()).size());

		File notes = new File(photos, "notes.txt");
		// The target is a folder path ending in a slash, and the copy keeps the name notes.txt.
		assertTrue(FileUtil.copyFileByPath(notes.getPath(), root.getPath() + "/"));
		assertEquals("text", new String(Files.readAllBytes(new File(root, "notes.txt").toPath())));
		// rename takes the new name only, not a path, and keeps the file in its folder.
		assertTrue(FileUtil.renameFileByPath(new File(root, "notes.txt").getPath(), "renamed.txt"));
		assertTrue(new File(root, "renamed.txt").exists());
		assertTrue(FileUtil.createFolder(root.getPath(), "made/deep"));
		assertTrue(new File(root, "made/deep").isDirectory());
		assertTrue(FileUtil.deleteFileByPath(new JSONArray().put(new File(root, "renamed.txt").getPath())));
		// Deleting a path that is already gone returns false.
		assertFalse(FileUtil.deleteFileByPath(new JSONArray().put(new File(root, "renamed.txt").getPath())));
		assertTrue(FileUtil.deleteFolder(photos.getPath()));
		assertFalse(photos.exists());

		// initSdcard must hand the storage root to the media scanner, as seen in the shadow's
		// saved paths.
		FileUtil.initSdcard(context);
		assertTrue(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().contains(root.getPath()));
	}

	@Test
	public void copyCleanAndScanWorkOnFilesAndTheMediaStore() throws Exception {
		File folder = new File(root, "src");
		FilesTest.file(folder, "a.txt", "A");
		FilesTest.file(folder, "sub/b.txt", "B");
		// copyFile copies a folder along with its subfolder, and also a single file to a new name.
		assertTrue(FileManager.copyFile(folder.getPath(), new File(root, "dst").getPath()));
		assertEquals("B", new String(Files.readAllBytes(new File(root, "dst/sub/b.txt").toPath())));
		assertTrue(FileManager.copyFile(new File(folder, "a.txt").getPath(), new File(root, "a-copy.txt").getPath()));
		assertTrue(new File(root, "a-copy.txt").exists());

		File camera = new File(root, "DCIM/Camera");
		File shot = ImagesTest.photo(camera, "shot.jpg");
		// Thumbnail creation runs in the background, so the test polls up to ten seconds for a
		// thumbnail row whose file is not empty.
		new ThumbnailCreater().addWork(shot.getPath());
		assertTrue(TestSupport.waitFor(() -> thumbnailOf(shot) != null && new File(thumbnailOf(shot)).length() > 0, 10000));

		try (PcClient notices = new PcClient()) {
			notices.send(1, 0);
			notices.readNotice(2);
			// FileCleaner must send a 2104 notice for the photo with operation 512, the value of
			// FileObserver.DELETE. It must also remove the thumbnail row and set the image row's
			// _size to 0.
			new FileCleaner().addWork(shot.getPath());
			Map<Integer, Object> cleaned = PcClient.fields(notices.readNotice(2104).bytes, "ssillsss", 0, 1, 2, 3, 4, 5, 6, 7);
			assertEquals(shot.getPath(), cleaned.get(0));
			assertEquals(512, cleaned.get(2));
			assertNull(thumbnailOf(shot));
			Cursor image = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_size" }, "_data=?",
					new String[] { shot.getPath() }, null);
			image.moveToFirst();
			assertEquals(0, image.getLong(0));
			image.close();
		}
	}

	private String thumbnailOf(File image) {
		// Finds the thumbnail through a subquery that turns the image's path into its row id in
		// the images table; returns null when no row matches.
		Cursor c = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[] { "_data" },
				"image_id IN (SELECT _id FROM images WHERE _data=?)", new String[] { image.getPath() }, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void encodingsRoundTrip() throws Exception {
		String text = "PC 助手 · ok";
		// Each input char becomes three output chars, the non-Latin ones included, so the coded
		// length is three times text.length().
		String coded = Base64Util.ToMyBase64String(text);
		assertEquals(text.length() * 3, coded.length());
		assertEquals("BBA", Base64Util.ToMyBase64String("A"));
		assertEquals(text, Base64Util.FromMyBase64String(coded));
		// Decoding text whose length is not a multiple of three must throw; any exception passes.
		try {
			Base64Util.FromMyBase64String("AB");
			fail("a length not a multiple of three is refused");
		} catch (Exception refused) {
		}
		// Two hundred copies give repetition enough that the compressed bytes number fewer than
		// the chars.
		String long_text = text.repeat(200);
		byte[] compressed = DataCompression.compress(long_text);
		assertTrue(compressed.length < long_text.length());
		assertEquals(long_text, DataCompression.decompress(compressed));
		assertEquals(42, JsonUtils.toJsonn("{\"answer\":42}").getInt("answer"));
	}

	@Test
	public void screenCaptureWritesNumberedPngs() {
		// The first capture is ScreenCap.PNG in the storage root and the next ScreenCap-2.PNG, so
		// the first is not overwritten. The picture decodes 320 wide, and with storage removed the
		// call returns null.
		String first = ScreenCapNative.startCaptureScreen();
		assertEquals(new File(root, "ScreenCap.PNG").getPath(), first);
		assertEquals(new File(root, "ScreenCap-2.PNG").getPath(), ScreenCapNative.startCaptureScreen());
		Bitmap screen = BitmapFactory.decodeFile(first);
		assertEquals(320, screen.getWidth());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(ScreenCapNative.startCaptureScreen());
	}

	/**
	 * A PackageInfo with only the flags and install location set, which is all the PhoneInfoUtil
	 * checks read.
	 */
	private static PackageInfo app(int flags, int installLocation) {
		PackageInfo info = new PackageInfo();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.flags = flags;
		info.applicationInfo.installLocation = installLocation;
		return info;
	}

	@Test
	public void phoneFactsStorageAndApps() throws Exception {
		assertTrue(PhoneInfoUtil.isInstallSdcard(app(ApplicationInfo.FLAG_EXTERNAL_STORAGE, -1).applicationInfo));
		// An app can move when it is on external storage or prefers external or automatic
		// placement, installed or not; internal-only and system apps cannot.
		assertTrue(PhoneInfoUtil.checkCanMove(app(ApplicationInfo.FLAG_EXTERNAL_STORAGE, -1)));
		assertTrue(PhoneInfoUtil.checkCanMove(app(0, PhoneInfoUtil.INSTALL_LOCATION_PREFER_EXTERNAL)));
		assertTrue(PhoneInfoUtil.checkCanMove(app(0, PhoneInfoUtil.INSTALL_LOCATION_AUTO)));
		assertTrue(PhoneInfoUtil.checkCanMove(app(ApplicationInfo.FLAG_INSTALLED, PhoneInfoUtil.INSTALL_LOCATION_AUTO)));
		assertFalse(PhoneInfoUtil.checkCanMove(app(0, PhoneInfoUtil.INSTALL_LOCATION_INTERNAL_ONLY)));
		assertFalse(PhoneInfoUtil.checkCanMove(app(ApplicationInfo.FLAG_SYSTEM, PhoneInfoUtil.INSTALL_LOCATION_AUTO)));

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 123456789;
		// Available RAM is read from ActivityManager's memory info, which the shadow sets here.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(123456789, StorageStatus.getAvailableRamMemorySize(context));
		assertTrue(StorageStatus.getTotalRamMemorySize() > 0);
		assertTrue(StorageStatus.externalStorageAvailable());
		// Read-only storage still counts as available; removed storage does not.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertTrue(StorageStatus.externalStorageAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(StorageStatus.externalStorageAvailable());

		// Two cards are found: the internal one at the canonical storage root and an external one
		// at the sibling folder sdcard1.
		HashMap<String, SDCardInfo> cards = SDCardUtil.getSDCardInfomation(context);
		assertEquals(2, cards.size());
		assertEquals(root.getCanonicalPath(), SDCardUtil.getInternalSDCard(context).getMountPoint());
		assertEquals(new File(root.getParentFile(), "sdcard1").getPath(), SDCardUtil.getExternalSDCard(context).getMountPoint());

		PackageInfo notes = app(ApplicationInfo.FLAG_INSTALLED, 0);
		notes.packageName = notes.applicationInfo.packageName = "org.example.notes";
		// The count is taken before installing, so the test holds whatever apps the environment
		// already has.
		int apps = AppManager.getAppNum(context);
		shadowOf(context.getPackageManager()).installPackage(notes);
		assertEquals(apps + 1, AppManager.getAppNum(context));
		assertEquals("org.example.notes", AppManager.getPackageInfo(context, "org.example.notes").packageName);
	}
}
