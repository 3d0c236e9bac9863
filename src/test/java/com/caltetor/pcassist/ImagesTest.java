/*
 * Drives the app's image handling end to end. Photos are written under a DCIM camera folder (JPEG
 * with EXIF date and GPS tags, or PNG), and media-store rows are inserted through TestSupport. A
 * PcClient connected over TCP then sends numbered requests and checks the replies field by field.
 * Each test starts the app in the @Before and stops it in the @After, so each PcClient here talks
 * to a freshly started app. A few checks call ImageManager directly, and the last test keeps a
 * notice connection open to watch file events under DCIM.
 */
package com.caltetor.pcassist;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;

import com.caltetor.pcassist.file.ImageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
	/**
	 * Content URIs of the external image and thumbnail tables; TestSupport.row inserts into them
	 * and returns the new row id that the replies are checked against.
	 */
	private static final Uri IMAGES = Uri.parse("content://media/external/images/media");
	private static final Uri THUMBS = Uri.parse("content://media/external/images/thumbnails");
	private File camera;
	private ContentResolver resolver;

	@Before
	public void start() {
		TestSupport.startApp();
		// Camera folder under Robolectric's external storage root; photo() creates it on first
		// use, so nothing has to exist beforehand.
		camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void stop() throws Exception {
		TestSupport.stopApp();
	}

	/** A photo as a camera writes it, JPEG with its date and place, or PNG. */
	static File photo(File dir, String name) throws Exception {
		// A 64 by 48 picture; PublicCallsTest relies on the width of 64 when it checks the
		// wallpaper.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xFF0000);
		File file = new File(dir, name);
		// The folder is made first because ImageIO cannot create the file in a missing folder;
		// mkdirs does nothing when the folder already exists.
		dir.mkdirs();
		// Only a name ending in .png is written as PNG; any other name, x.jpeg for instance, is
		// written as JPEG.
		ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file);
		// EXIF is added only for .jpg names, so a .jpeg file gets no tags. saveAttributes rewrites
		// the file, and the listing test reads the length after that rewrite.
		if (name.endsWith(".jpg")) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:01 10:00:00");
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "30/1,15/1,0/1");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "120/1,10/1,0/1");
			exif.saveAttributes();
		}
		return file;
	}

	@Test
	public void dcimFilesAreListedWithDatesSizesAndPlace() throws Exception {
		File jpeg = photo(camera, "a.jpg");
		File png = photo(camera, "b.png");
		// A non-image file in the same folder that the reply must leave out, which is why exactly
		// two records are expected.
		FilesTest.file(camera, "notes.txt", "not a photo");
		try (PcClient pc = new PcClient()) {
			pc.send(2107, 61);
			// Types go by position in the ids: id 1 is the text path, 4 the long modification
			// time, 2 the long size, and 5 to 7 the text EXIF date, latitude and longitude.
			// Records are split on the 0xFFFF end marker.
			List<Map<Integer, Object>> files = PcClient.records(pc.readReply(2107, 61), "sllsss", 1, 4, 2, 5, 6, 7);
			assertEquals(2, files.size());
			for (Map<Integer, Object> file : files) {
				File listed = new File((String) file.get(1));
				assertTrue(listed.equals(jpeg) || listed.equals(png));
				assertEquals(listed.lastModified(), file.get(4));
				assertEquals(listed.length(), file.get(2));
				// Only the JPEG carries EXIF, so fields 5 to 7 of the PNG go unchecked.
				if (listed.equals(jpeg)) {
					assertEquals("2026:12:01 10:00:00", file.get(5));
					assertEquals("30/1,15/1,0/1", file.get(6));
					assertEquals("120/1,10/1,0/1", file.get(7));
				}
			}
		}
	}

	@Test
	public void mediaStoreImagesAndThumbnailsComeInTheAskedSession() throws Exception {
		File jpeg = photo(camera, "a.jpg");
		File thumb = photo(new File(camera.getParentFile(), ".thumbnails"), "t.jpg");
		long image = TestSupport.row(IMAGES, "_data", jpeg.getPath(), "_size", 20000, "date_added", 100, "date_modified", 200);
		// A second image row with size 100 and no file on disk; the reply is expected to leave it
		// out, so only one record comes back.
		TestSupport.row(IMAGES, "_data", new File(camera, "small.jpg").getPath(), "_size", 100, "date_added", 1, "date_modified", 2);
		TestSupport.row(THUMBS, "_data", thumb.getPath(), "image_id", image, "kind", 1, "width", 64, "height", 48);
		try (PcClient pc = new PcClient()) {
			pc.send(2102, 62);
			// Field 0 is the int row id, 1 the text path, 2 an int, 3 and 4 longs, and 5 to 7
			// text. Field 4 carries date_modified (200), and field 6 the latitude from the file's
			// EXIF, which the row itself never held.
			List<Map<Integer, Object>> images = PcClient.records(pc.readReply(2102, 62), "isillsss", 0, 1, 2, 3, 4, 5, 6, 7);
			assertEquals(1, images.size());
			// The row id is a long but the reply carries an int, hence the cast before comparing
			// boxed values.
			assertEquals((int) image, images.get(0).get(0));
			assertEquals(jpeg.getPath(), images.get(0).get(1));
			assertEquals(200L, images.get(0).get(4));
			assertEquals("30/1,15/1,0/1", images.get(0).get(6));
			// Asking for one image by its id must give the same record list as the full listing.
			pc.send(2106, 63, (int) image);
			assertEquals(images, PcClient.records(pc.readReply(2106, 63), "isillsss", 0, 1, 2, 3, 4, 5, 6, 7));

			pc.send(2101, 64);
			// Thumbnail records: id 0 is an int, 1 the text path, 2 the int image id, and 3 to 5
			// ints.
			List<Map<Integer, Object>> thumbs = PcClient.records(pc.readReply(2101, 64), "isiiii", 0, 1, 2, 3, 4, 5);
			assertEquals(thumb.getPath(), thumbs.get(0).get(1));
			assertEquals((int) image, thumbs.get(0).get(2));
			pc.send(2103, 65, (int) image);
			assertEquals(thumbs, PcClient.records(pc.readReply(2103, 65), "isiiii", 0, 1, 2, 3, 4, 5));
			// An image id with no thumbnail gets a payload of four zero bytes, not an error.
			pc.send(2103, 66, 999);
			assertArrayEquals(new byte[4], pc.readReply(2103, 66));
		}
	}

	@Test
	public void pullDeleteCheckAndScanOfImages() throws Exception {
		File jpeg = photo(camera, "a.jpg");
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		try (PcClient pc = new PcClient()) {
			// The pull reply comes back under command 3000 rather than 3003. The line size and one
			// later int are skipped, and the length-prefixed block must equal the file's bytes.
			pc.send(3003, 71, jpeg.getPath());
			pc.readInt();
			assertEquals(3000, pc.readInt());
			assertEquals(71, pc.readInt());
			pc.readInt();
			assertArrayEquals(bytes, pc.readBytes(pc.readInt()));

			pc.send(3001, 72, jpeg.getPath());
			// The line size counts command, session and the length field (12 bytes) plus the data,
			// so a line size of 1012 means 1000 data bytes.
			int size = pc.readInt() - 12;
			assertEquals(3001, pc.readInt());
			assertEquals(72, pc.readInt());
			assertEquals(4 + size, pc.readInt());
			assertTrue(size > 0);
			int read = 0;
			// The data comes as chunks, each preceded by an int length; the loop counts chunk
			// bytes and stops once at least size have been read.
			while (read < size)
				read += pc.readBytes(pc.readInt()).length;

			// 3005 answers 1 while the file exists and -1 after 3002 has deleted it.
			pc.send(3005, 73, jpeg.getPath());
			assertArrayEquals(new byte[] { 0, 0, 0, 1 }, reply4(pc, 3005, 73));
			pc.send(3002, 74, jpeg.getPath());
			assertArrayEquals(new byte[] { 0, 0, 0, 1 }, reply4(pc, 3002, 74));
			assertFalse(jpeg.exists());
			pc.send(3005, 75, jpeg.getPath());
			assertArrayEquals(new byte[] { -1, -1, -1, -1 }, reply4(pc, 3005, 75));

			// The reply to 2105 is exactly these five ints, with nothing after them.
			pc.send(2105, 76);
			assertEquals(16, pc.readInt());
			assertEquals(2105, pc.readInt());
			assertEquals(76, pc.readInt());
			assertEquals(4, pc.readInt());
			assertEquals(Integer.MAX_VALUE, pc.readInt());
		}
		// a card with no DCIM folder: an image gone from the phone leaves the store
		long gone = TestSupport.row(IMAGES, "_data", "/nowhere/DCIM/gone.jpg");
		// Given a mount point with no DCIM folder, rows whose file is gone are deleted, so the
		// query by id finds none.
		ImageManager.checkMount(RuntimeEnvironment.getApplication(), "/nowhere");
		assertEquals(0, TestSupport.column(IMAGES, "_id", "_id=?", String.valueOf(gone)).size());
		// a thumbnail made for an image without one is stored
		File png = photo(new File(Environment.getExternalStorageDirectory(), "Pictures"), "c.png");
		long image = TestSupport.row(IMAGES, "_data", png.getPath());
		ImageManager.GenThumbnail(RuntimeEnvironment.getApplication(), png.getPath());
		assertEquals(1, TestSupport.column(THUMBS, "_id", "image_id=?", String.valueOf(image)).size());
	}

	/**
	 * Reads a reply whose header is line size 16, the command, the session and 8, then returns the
	 * next four bytes raw. Unlike readReply it reads no separate payload-length int, so callers
	 * compare signed bytes such as 0,0,0,1 or -1,-1,-1,-1.
	 */
	private static byte[] reply4(PcClient pc, int command, int session) throws Exception {
		assertEquals(16, pc.readInt());
		assertEquals(command, pc.readInt());
		assertEquals(session, pc.readInt());
		assertEquals(8, pc.readInt());
		return pc.readBytes(4);
	}

	@Test
	public void cardPathsConvertBothWays() throws Exception {
		// getCanonicalFile resolves any links above the new folder, so real names it by its
		// resolved path, while link is the symbolic path registered as the storage volume.
		File real = new File(Environment.getExternalStorageDirectory().getParentFile(), "real-card").getCanonicalFile();
		real.mkdirs();
		File link = new File(real.getParentFile(), "card-link");
		Files.createSymbolicLink(link.toPath(), real.toPath());
		TestSupport.setStorageVolume(link);
		// A resolved path maps to the volume's link path for the database, and a link path maps
		// back. Only the prefix changes; the tail DCIM/a.jpg is kept.
		assertEquals(link + "/DCIM/a.jpg", ImageManager.escapedPathToDB(real + "/DCIM/a.jpg"));
		assertEquals(real + "/DCIM/a.jpg", ImageManager.dbPathToEscaped(link + "/DCIM/a.jpg"));
	}

	/**
	 * Waits for a 2104 notice whose field 2 equals the FileObserver operation, then checks that
	 * field 0 is the file's path. It first sleeps 200 ms (waitFor with a never-true condition) and
	 * skips notices with other operations. If no match comes, readNotice throws after its 15
	 * second limit.
	 */
	private static void change(PcClient notices, int operation, File file) throws Exception {
		TestSupport.waitFor(() -> false, 200);
		while (true) {
			PcClient.Notice notice = notices.readNotice(2104);
			// Notice fields: 0 and 1 are text, 2 the int operation, 3 and 4 longs, and 5 to 7
			// text.
			Map<Integer, Object> fields = PcClient.fields(notice.bytes, "ssillsss", 0, 1, 2, 3, 4, 5, 6, 7);
			if ((int) fields.get(2) == operation) {
				assertEquals(file.getPath(), fields.get(0));
				return;
			}
		}
	}

	@Test
	public void photosCreatedMovedInOrDeletedUnderDcimAreNoticed() throws Exception {
		try (PcClient notices = new PcClient()) {
			// Command 1 on session 0 opens the notice stream; waiting for the first command 2
			// notice shows the stream is live before any file is touched.
			notices.send(1, 0);
			notices.readNotice(2);
			File created = photo(camera, "new.jpg");
			change(notices, FileObserver.CREATE, created);
			// Made outside DCIM and then moved in, the file must be reported as a CREATE of its
			// new path.
			File outside = photo(Environment.getExternalStorageDirectory(), "elsewhere.jpg");
			File moved = new File(camera, "moved.jpg");
			Files.move(outside.toPath(), moved.toPath());
			change(notices, FileObserver.CREATE, moved);
			try (PcClient pc = new PcClient()) {
				// A second connection gets the same five-int reply to 2105 while the notice stream
				// stays open; the one-second wait holds that connection before it closes.
				pc.send(2105, 77);
				for (int field : new int[] { 16, 2105, 77, 4, Integer.MAX_VALUE })
					assertEquals(field, pc.readInt());
				TestSupport.waitFor(() -> false, 1000);
			}
			created.delete();
			// Deleting the first photo must come through as DELETE on the still-open notice
			// stream.
			change(notices, FileObserver.DELETE, created);
		}
	}
}
