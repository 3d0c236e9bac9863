/*
 * Stand-in for Android's call log provider (authority "call_log"), which Robolectric lacks: the
 * calls table with the columns that the app reads and writes. content://call_log/calls names every
 * call and content://call_log/calls/<id> one.
 */
package providers;

import android.net.Uri;

public class CallLogProvider extends TableProvider {

	@Override
	protected String[] schema() {
		return new String[] { "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, "
				+ "date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1, name TEXT, "
				+ "numbertype INTEGER, numberlabel TEXT, lookup_uri TEXT)" };
	}

	@Override
	protected Target target(Uri uri) {
		return uri.getPathSegments().isEmpty() || !uri.getPathSegments().get(0).equals("calls") ? null
				: tableOrRow("calls", uri);
	}
}
