/*
 * Stand-in base for Android's system content providers that Robolectric lacks (SMS, contacts,
 * call log, media). Each one keeps its rows in an in-memory SQLite database with the tables and
 * columns that the app reads and writes, and tells the resolver's observers of every change, as
 * the real providers do.
 */
package providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class TableProvider extends ContentProvider {

	/**
	 * What a uri names: a table (read through view, which may add columns of other tables), and a
	 * condition on its rows (such as the id at the uri's end).
	 */
	protected static class Target {
		final String table;
		final String where;
		final String[] args;
		String view;

		public Target(String table, String where, String... args) {
			this.table = table;
			this.view = table;
			this.where = where;
			this.args = args;
		}
	}

	private SQLiteOpenHelper helper;

	/** The CREATE statements of the tables. */
	protected abstract String[] schema();

	/** The table and rows that a uri names. */
	protected abstract Target target(Uri uri);

	/** A row id at the uri's end, or null. */
	protected static String idOf(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+") ? last : null;
	}

	/** The rows of a table, or the one row whose id ends the uri. */
	protected static Target tableOrRow(String table, Uri uri) {
		String id = idOf(uri);
		return id == null ? new Target(table, null) : new Target(table, "_id=?", id);
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : schema())
					db.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	protected SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	protected static String where(Target target, String selection) {
		if (target.where == null)
			return selection;
		return selection == null ? target.where : "(" + target.where + ") AND (" + selection + ")";
	}

	protected static String[] args(Target target, String[] selectionArgs) {
		if (target.where == null || target.args.length == 0)
			return selectionArgs;
		int extra = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[target.args.length + extra];
		System.arraycopy(target.args, 0, all, 0, target.args.length);
		if (extra > 0)
			System.arraycopy(selectionArgs, 0, all, target.args.length, extra);
		return all;
	}

	// uris changed by the batch under way on this thread, told once it ends
	private final ThreadLocal<Set<Uri>> batchChanges = new ThreadLocal<Set<Uri>>();

	/** The uri that observers are told of when rows behind uri change: its table's, by default. */
	protected Uri changedUri(Uri uri) {
		return idOf(uri) == null ? uri : uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build();
	}

	protected void notifyChange(Uri uri) {
		Uri changed = changedUri(uri);
		Set<Uri> batch = batchChanges.get();
		if (batch != null)
			batch.add(changed);
		else
			getContext().getContentResolver().notifyChange(changed, null);
	}

	/** A batch applies whole or not at all, and observers hear of it once, as on Android. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		Set<Uri> changes = new LinkedHashSet<Uri>();
		batchChanges.set(changes);
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
			batchChanges.remove();
			for (Uri uri : changes)
				getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target target = target(uri);
		if (target == null)
			return null;
		Cursor cursor = db().query(target.view, projection, where(target, selection),
				args(target, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/** Lets a provider fill in what its real counterpart adds to a new row. */
	protected void beforeInsert(Uri uri, String table, ContentValues values) {
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target target = target(uri);
		if (target == null)
			return null;
		ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
		beforeInsert(uri, target.table, row);
		long id = db().insert(target.table, "_id", row);
		if (id < 0)
			return null;
		Uri inserted = ContentUris.withAppendedId(uri, id);
		notifyChange(inserted);
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target target = target(uri);
		if (target == null)
			return 0;
		int count = db().update(target.table, values, where(target, selection), args(target, selectionArgs));
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target target = target(uri);
		if (target == null)
			return 0;
		int count = db().delete(target.table, where(target, selection), args(target, selectionArgs));
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
