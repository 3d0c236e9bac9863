/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: images,
 * image thumbnails, audio, video and video thumbnails with the columns that the app reads and
 * writes, on the "external" and "internal" volumes.
 * content://media/<volume>/images/media names the images of a volume, .../images/thumbnails their
 * thumbnails, .../audio/media, .../video/media and .../video/thumbnails likewise, each followed by
 * /<id> for one row. A row's file (its _data) opens through the resolver; a thumbnail without one
 * gets a new file under DCIM/.thumbnails, as Android gives it. The media scanner's call "scan_file"
 * enters an image file in the external images (once) and answers its uri.
 */
package providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends TableProvider {

	private static final String COMMON = "_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, ";

	@Override
	protected String[] schema() {
		return new String[] {
				"CREATE TABLE images (" + COMMON + "_size INTEGER DEFAULT 0, _display_name TEXT, title TEXT, "
						+ "mime_type TEXT, date_added INTEGER, date_modified INTEGER, bucket_display_name TEXT)",
				"CREATE TABLE image_thumbnails (" + COMMON + "image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)",
				"CREATE TABLE audio (" + COMMON + "_size INTEGER DEFAULT 0, _display_name TEXT, title TEXT, artist TEXT, "
						+ "album TEXT, is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, "
						+ "is_notification INTEGER DEFAULT 0, date_modified INTEGER, duration INTEGER)",
				"CREATE TABLE video (" + COMMON + "_size INTEGER DEFAULT 0, _display_name TEXT, title TEXT, artist TEXT, "
						+ "album TEXT, duration INTEGER, date_modified INTEGER, resolution TEXT)",
				"CREATE TABLE video_thumbnails (" + COMMON + "video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)" };
	}

	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.size() < 3 || !path.get(0).matches("external|internal"))
			return null;
		String kind = path.get(1) + "/" + path.get(2);
		if (kind.equals("images/media"))
			return "images";
		if (kind.equals("images/thumbnails"))
			return "image_thumbnails";
		if (kind.equals("audio/media"))
			return "audio";
		if (kind.equals("video/media"))
			return "video";
		if (kind.equals("video/thumbnails"))
			return "video_thumbnails";
		return null;
	}

	@Override
	protected Target target(Uri uri) {
		String table = table(uri);
		if (table == null)
			return null;
		String volume = uri.getPathSegments().get(0);
		String id = uri.getPathSegments().size() > 3 ? idOf(uri) : null;
		return id == null ? new Target(table, "volume=?", volume) : new Target(table, "volume=? AND _id=?", volume, id);
	}

	/**
	 * A file is looked up by its _data on the volume that MediaStore names from its path: Android
	 * names internal any path outside /storage, which is where the host keeps the phone's storage
	 * volumes, whose files are on the external volume. Such a lookup goes to the external volume.
	 */
	private Uri volumeOf(Uri uri, String selection, String[] args) {
		if (!uri.getPathSegments().get(0).equals("internal") || selection == null
				|| !selection.replace(" ", "").startsWith("_data=?") || args == null || args.length == 0)
			return uri;
		for (StorageVolume volume : getContext().getSystemService(StorageManager.class).getStorageVolumes())
			if (args[0].startsWith(volume.getDirectory() + "/"))
				return Uri.parse(uri.toString().replaceFirst("/internal/", "/external/"));
		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return super.query(volumeOf(uri, selection, selectionArgs), projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return super.update(volumeOf(uri, selection, selectionArgs), values, selection, selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Target target = target(uri);
		Cursor row = target == null ? null : db().query(target.table, new String[] { "_data" }, where(target, null),
				args(target, null), null, null, null);
		String path = null;
		try {
			if (row == null || !row.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			path = row.getString(0);
		} finally {
			if (row != null)
				row.close();
		}
		if (path == null) {
			File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/.thumbnails");
			folder.mkdirs();
			path = new File(folder, idOf(uri) + ".jpg").getPath();
			ContentValues data = new ContentValues();
			data.put("_data", path);
			db().update(target.table, data, where(target, null), args(target, null));
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method) || arg == null)
			return null;
		File file = new File(arg);
		String name = file.getName().toLowerCase(Locale.ROOT);
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null;
		Bundle out = new Bundle();
		if (type == null || !file.isFile())
			return out;
		Uri images = Uri.parse("content://media/external/images/media");
		Uri uri;
		Cursor known = db().query("images", new String[] { "_id" }, "_data=?", new String[] { arg }, null, null, null);
		try {
			uri = known.moveToFirst() ? ContentUris.withAppendedId(images, known.getLong(0)) : null;
		} finally {
			known.close();
		}
		if (uri == null) {
			ContentValues row = new ContentValues();
			row.put("_data", arg);
			row.put("_size", file.length());
			row.put("_display_name", file.getName());
			row.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
			row.put("mime_type", type);
			row.put("date_added", System.currentTimeMillis() / 1000);
			row.put("date_modified", file.lastModified() / 1000);
			row.put("bucket_display_name", file.getParentFile().getName());
			uri = insert(images, row);
		}
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	protected void beforeInsert(Uri uri, String table, ContentValues values) {
		values.put("volume", uri.getPathSegments().get(0));
	}
}
