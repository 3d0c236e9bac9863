/*
 * Stand-in for Android's SMS provider (authority "sms"), which Robolectric lacks: the sms table with
 * the columns that the app reads and writes. content://sms names every message, content://sms/<id>
 * one, content://sms/inbox (sent, draft, outbox, failed, queued) one box, and
 * content://sms/conversations/<thread id> one conversation. A new message joins the conversation of
 * its address, as on Android.
 */
package providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class SmsProvider extends TableProvider {

	// message types by box name; the index is the type
	private static final List<String> BOXES = Arrays.asList("all", "inbox", "sent", "draft", "outbox", "failed", "queued");

	@Override
	protected String[] schema() {
		return new String[] { "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, "
				+ "address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, "
				+ "seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER DEFAULT 1, subject TEXT, body TEXT, "
				+ "service_center TEXT, sub_id INTEGER DEFAULT -1, sim_id INTEGER DEFAULT 0)" };
	}

	@Override
	protected Target target(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.isEmpty() || idOf(uri) != null && path.size() == 1)
			return tableOrRow("sms", uri);
		if (path.get(0).equals("conversations") && path.size() == 2)
			return new Target("sms", "thread_id=?", path.get(1));
		int type = BOXES.indexOf(path.get(0));
		if (type < 0)
			return null;
		String id = idOf(uri);
		if (type == 0)
			return tableOrRow("sms", uri);
		return id == null ? new Target("sms", "type=?", String.valueOf(type))
				: new Target("sms", "type=? AND _id=?", String.valueOf(type), id);
	}

	@Override
	protected void beforeInsert(Uri uri, String table, ContentValues values) {
		List<String> path = uri.getPathSegments();
		int type = path.isEmpty() ? -1 : BOXES.indexOf(path.get(0));
		if (type > 0 && !values.containsKey("type"))
			values.put("type", type);
		if (!values.containsKey("date"))
			values.put("date", System.currentTimeMillis());
		String address = values.getAsString("address");
		if (!values.containsKey("thread_id") && address != null)
			values.put("thread_id", threadOf(address));
	}

	private long threadOf(String address) {
		Cursor c = db().rawQuery("SELECT thread_id FROM sms WHERE address=? LIMIT 1", new String[] { address });
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		c = db().rawQuery("SELECT ifnull(max(thread_id), 0) + 1 FROM sms", null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}
}
