/*
 * Stand-in for Android's contacts provider (authority "com.android.contacts"), which Robolectric
 * lacks. It keeps raw contacts, their data rows (by mimetype, data1..data15), the contacts that
 * aggregate them (one each) and groups, and behaves as Android's does for the calls that the app
 * makes: a raw contact inserted gets its contact, data rows are read with their raw contact's
 * contact id and the contact's display name, a name row's display name comes from its given and
 * family names, a raw contact's version grows with each change to its data, deleting a contact
 * (also through its lookup uri) deletes its raw contacts and data, and a contact's photo is read at
 * contacts/<id>/photo. Observers of raw_contacts hear of contact changes, those of groups of group
 * changes.
 */
package providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends TableProvider {
	private static final String NAME = "vnd.android.cursor.item/name";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String PHOTO = "vnd.android.cursor.item/photo";

	@Override
	protected String[] schema() {
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, "
				+ "data_version INTEGER DEFAULT 0");
		for (int i = 1; i <= 14; i++)
			data.append(", data").append(i).append(" TEXT");
		data.append(", data15 BLOB)");
		return new String[] {
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT, "
						+ "sort_key TEXT, photo_id INTEGER, has_phone_number INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)",
				"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
						+ "account_name TEXT, account_type TEXT, version INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)",
				data.toString(),
				"CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id, "
						+ "raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type, "
						+ "contacts.display_name AS display_name, contacts.sort_key AS sort_key, "
						+ "contacts.photo_id AS photo_id, contacts.lookup AS lookup FROM data "
						+ "JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id "
						+ "LEFT JOIN contacts ON raw_contacts.contact_id = contacts._id",
				"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, "
						+ "account_name TEXT, account_type TEXT, system_id TEXT, group_visible INTEGER DEFAULT 1, "
						+ "deleted INTEGER DEFAULT 0)" };
	}

	@Override
	protected Target target(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.isEmpty())
			return null;
		String table = path.get(0);
		if (table.equals("contacts") && path.size() == 3 && path.get(2).equals("photo")) {
			Target photo = new Target("data", "contact_id=? AND mimetype=?", path.get(1), PHOTO);
			photo.view = "data_view";
			return photo;
		}
		if (table.equals("contacts") && path.size() == 4 && path.get(1).equals("lookup"))
			return new Target("contacts", "_id=?", path.get(3));
		if (path.size() > 2 || !(table.equals("contacts") || table.equals("raw_contacts")
				|| table.equals("data") || table.equals("groups")))
			return null;
		Target target = tableOrRow(table, uri);
		if (table.equals("data"))
			target.view = "data_view";
		return target;
	}

	@Override
	protected Uri changedUri(Uri uri) {
		String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		return Uri.parse("content://com.android.contacts/" + (table.equals("groups") ? "groups" : "raw_contacts"));
	}

	@Override
	protected void beforeInsert(Uri uri, String table, ContentValues values) {
		if (table.equals("raw_contacts") && !values.containsKey("contact_id")) {
			long contact = db().insert("contacts", "_id", new ContentValues());
			db().execSQL("UPDATE contacts SET lookup = '0r' || _id WHERE _id = ?", new Object[] { contact });
			values.put("contact_id", contact);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri inserted = super.insert(uri, values);
		if (inserted != null && uri.getPathSegments().get(0).equals("data"))
			dataChanged(new long[] { values.getAsLong("raw_contact_id") });
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target target = target(uri);
		long[] raws = target != null && target.table.equals("data") ? rawsOf(target, selection, selectionArgs) : null;
		int count = super.update(uri, values, selection, selectionArgs);
		if (count > 0 && raws != null)
			dataChanged(raws);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target target = target(uri);
		if (target == null)
			return 0;
		if (target.table.equals("data")) {
			long[] raws = rawsOf(target, selection, selectionArgs);
			int count = super.delete(uri, selection, selectionArgs);
			if (count > 0)
				dataChanged(raws);
			return count;
		}
		if (target.table.equals("contacts")) {
			// a contact goes with its raw contacts and their data
			String contacts = "SELECT _id FROM contacts WHERE " + orTrue(where(target, selection));
			String[] args = args(target, selectionArgs);
			db().execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN ("
					+ contacts + "))", args == null ? new Object[0] : args);
			db().execSQL("DELETE FROM raw_contacts WHERE contact_id IN (" + contacts + ")", args == null ? new Object[0] : args);
		} else if (target.table.equals("raw_contacts")) {
			String[] args = args(target, selectionArgs);
			db().execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
					+ orTrue(where(target, selection)) + ")", args == null ? new Object[0] : args);
		}
		int count = super.delete(uri, selection, selectionArgs);
		db().execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
		return count;
	}

	private static String orTrue(String where) {
		return where == null ? "1" : where;
	}

	private long[] rawsOf(Target target, String selection, String[] selectionArgs) {
		Cursor c = db().query(true, "data", new String[] { "raw_contact_id" }, where(target, selection),
				args(target, selectionArgs), null, null, null, null);
		try {
			long[] raws = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++)
				raws[i] = c.getLong(0);
			return raws;
		} finally {
			c.close();
		}
	}

	/**
	 * Data of these raw contacts changed: their versions grow, name rows get their display name,
	 * and the contacts take their display name, photo and phone flag from their data.
	 */
	private void dataChanged(long[] raws) {
		for (long raw : raws)
			db().execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", new Object[] { raw });
		db().execSQL("UPDATE data SET data1 = trim(ifnull(data2, '') || ' ' || ifnull(data3, '')) "
				+ "WHERE mimetype = ? AND (data2 IS NOT NULL OR data3 IS NOT NULL)", new Object[] { NAME });
		String ofContact = " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id "
				+ "WHERE raw_contacts.contact_id = contacts._id AND mimetype = ?";
		db().execSQL("UPDATE contacts SET display_name = (SELECT data1" + ofContact
				+ " AND data1 <> '' ORDER BY data._id DESC LIMIT 1), photo_id = (SELECT data._id" + ofContact
				+ " LIMIT 1), has_phone_number = EXISTS (SELECT 1" + ofContact + ")", new Object[] { NAME, PHOTO, PHONE });
		db().execSQL("UPDATE contacts SET sort_key = display_name");
	}
}
