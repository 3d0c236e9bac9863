package com.caltetor.pcassist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.common.ShellUtils;
import com.caltetor.pcassist.common.StorageUtils;
import com.caltetor.pcassist.phone.NdTelephonyManager;
import com.caltetor.pcassist.phone.mtkPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	/**
	 * Separator between fields in text replies and in the storage card list.
	 */
	private static final String SEP = "<%_sep_%>";
	private static final Uri SMS = Uri.parse("content://sms");
	private static final Uri CALLS = Uri.parse("content://call_log/calls");
	private ContentResolver resolver;

	@Before
	public void start() {
		TestSupport.startApp();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void stop() throws Exception {
		TestSupport.stopApp();
	}

	/**
	 * Returns the new row id parsed from the inserted URI. Type follows Android's SMS columns: 1
	 * inbox, 2 sent, 3 draft.
	 */
	private long sms(String address, String body, long date, int type) {
		ContentValues row = new ContentValues();
		row.put("address", address);
		row.put("body", body);
		row.put("date", date);
		row.put("type", type);
		return ContentUris.parseId(resolver.insert(SMS, row));
	}

	@Test
	public void listGivesEveryMessageNewestFirstAndReadGivesOneInTheAskedSession() throws Exception {
		long first = sms("5550001", "hello", 1000, 1);
		long second = sms("5550002", "hi there", 3000, 2);
		long third = sms("5550001", "again", 2000, 1);
		try (PcClient pc = new PcClient()) {
			// Command 100 lists every message newest first, each prefixed "0:" and its id. Dates
			// 3000, 2000 and 1000 put second, third and first in that order.
			pc.send(100, 21);
			List<String> all = PcClient.textFields(pc.readReply(100, 21));
			assertEquals(3, all.size());
			assertEquals("0:" + second + SEP + "5550002" + SEP + "3000" + SEP + "0" + SEP + "-1" + SEP + "2" + SEP + "0" + SEP
					+ "2" + SEP + "hi there" + SEP + "0", all.get(0));
			assertTrue(all.get(1).startsWith("0:" + third + SEP));
			assertTrue(all.get(2).startsWith("0:" + first + SEP));
			// Field 7 must be equal for the two messages from 5550001.
			assertEquals(all.get(1).split(SEP)[7], all.get(2).split(SEP)[7]);

			// Command 116 with an id returns just that message, in the same form as its line in
			// the full list.
			pc.send(116, 22, first);
			List<String> one = PcClient.textFields(pc.readReply(116, 22));
			assertEquals(List.of(all.get(2)), one);
		}
	}

	@Test
	public void sendHandsTheMessageToTheRadioAndStoresItAsSent() throws Exception {
		try (PcClient pc = new PcClient()) {
			// The reply is a bare frame: 12, the command, the session, and then Integer.MAX_VALUE.
			pc.send(103, 23, 0, "5550003", "on my way", 0);
			assertEquals(12, pc.readInt());
			assertEquals(103, pc.readInt());
			assertEquals(23, pc.readInt());
			assertEquals(Integer.MAX_VALUE, pc.readInt());
		}
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("5550003", sent.getDestinationAddress());
		assertEquals(List.of("on my way"), sent.getParts());
		// an HTC phone without its own multipart call still asks for the sent and delivery reports
		android.app.PendingIntent report = android.app.PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new android.content.Intent("SENT"), android.app.PendingIntent.FLAG_IMMUTABLE);
		// The same PendingIntent is given for both sent and delivery reports, so each list
		// recorded by the shadow holds exactly that one intent.
		new com.caltetor.pcassist.phone.HtcPhone().sendSms(0, "5550004", "hi", RuntimeEnvironment.getApplication(), report, report);
		sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(List.of(report), sent.getSentIntents());
		assertEquals(List.of(report), sent.getDeliveryIntents());
		// The message sent from the PC is stored with type 2.
		assertEquals(List.of("2"), TestSupport.column(SMS, "type", "address=? AND body=?", "5550003", "on my way"));
	}

	/**
	 * Reads the reply shape of commands that return no data: 12, the command, the session, then
	 * Integer.MAX_VALUE.
	 */
	private void end(PcClient pc, int command, int session) throws Exception {
		assertEquals(12, pc.readInt());
		assertEquals(command, pc.readInt());
		assertEquals(session, pc.readInt());
		assertEquals(Integer.MAX_VALUE, pc.readInt());
	}

	@Test
	public void markReadAndDeletesChangeTheRowsAndReplyWellFormed() throws Exception {
		long a = sms("5550001", "one", 1000, 1);
		long b = sms("5550002", "two", 2000, 1);
		long c = sms("5550003", "three", 3000, 1);
		long d = sms("5550004", "four", 4000, 1);
		sms("5550004", "five", 5000, 1);
		try (PcClient pc = new PcClient()) {
			pc.send(104, 31, (int) a);
			// The reply body is 4 bytes long, and the message is then marked read.
			assertEquals(4, new java.io.DataInputStream(new java.io.ByteArrayInputStream(pc.readReply(104, 31))).available());
			assertEquals(Integer.MAX_VALUE, pc.readInt());
			assertEquals(List.of("1"), TestSupport.column(SMS, "read", "_id=?", String.valueOf(a)));
			// 109 deletes b by a long id. 117 takes a count and then int ids (2: a and c). 105
			// takes a count and thread ids.
			pc.send(109, 32, b);
			end(pc, 109, 32);
			pc.send(117, 33, 2, (int) a, (int) c);
			end(pc, 117, 33);
			String thread = TestSupport.column(SMS, "thread_id", "_id=?", String.valueOf(d)).get(0);
			// Deleting d's thread must also remove "five" from the same address, since the final
			// check finds no rows at all.
			pc.send(105, 34, 1, Integer.parseInt(thread));
			end(pc, 105, 34);
		}
		assertEquals(0, TestSupport.column(SMS, "_id", null).size());
	}

	/**
	 * Builds one message record of fixed small ints mixed with the address, body, date and read
	 * values, ending in 65535; the single insert below uses the same layout.
	 */
	private static Object[] message(String address, String body, long date, int read) {
		return new Object[] { 1, address, 3, body, 0, date, 2, read, 5, -1, 4, 1, 65535 };
	}

	/**
	 * A reply with an empty body for this command and session, then Integer.MAX_VALUE.
	 */
	private void finalFrame(PcClient pc, int command, int session) throws Exception {
		assertEquals(0, pc.readReply(command, session).length);
		assertEquals(Integer.MAX_VALUE, pc.readInt());
	}

	@Test
	public void insertAndRestoreAddMessagesUnwatchedWithWellFormedFrames() throws Exception {
		sms("5550009", "old", 500, 1);
		// A second connection does the handshake (command 1, notice 2) so it receives notices
		// while the other connection writes.
		PcClient notices = new PcClient();
		notices.send(1, 0);
		notices.readNotice(2);
		try (PcClient pc = new PcClient()) {
			pc.send(107, TestSupport.concat(new Object[] { 41, 1, "5550001", 3, "from pc", 0, 1000L, 2, 1, 65535 }, new Object[] { Integer.MAX_VALUE }));
			// The insert answers later, so hasReply is polled for up to 10 s before the frame is
			// read.
			assertTrue(TestSupport.waitFor(pc::hasReply, 10000));
			finalFrame(pc, 107, 41);
			assertEquals(List.of("from pc"), TestSupport.column(SMS, "body", "address=?", "5550001"));

			Object[] restore = { 42, 1 };
			// 21 records with addresses 555120 to 5551220 and dates 2000 to 2020.
			for (int i = 0; i < 21; i++)
				restore = TestSupport.concat(restore, message("55512" + i, "restored " + i, 2000 + i, 1));
			pc.send(115, TestSupport.concat(restore, new Object[] { Integer.MAX_VALUE }));
			assertTrue(TestSupport.waitFor(pc::hasReply, 10000));
			finalFrame(pc, 115, 42);
		}
		// The watching connection gets two 115 notices, carrying 19 and then Integer.MAX_VALUE as
		// longs.
		assertEquals(19L, notices.readNotice(115).body.readLong());
		assertEquals((long) Integer.MAX_VALUE, notices.readNotice(115).body.readLong());
		assertEquals(21, TestSupport.column(SMS, "_id", null).size());
		TestSupport.waitFor(() -> false, 500);
		// After a half-second pause, no 111 change notice may be waiting, so rows written by
		// insert and restore are not reported as phone changes.
		notices.expectNoNotice(111);
		notices.close();
	}

	/** One notice of this state for each of the ids, in any order. */
	private void expectNotices(PcClient pc, int state, Long... ids) throws Exception {
		// Pauses 300 ms, then reads one 111 notice per id and checks that each carries the state.
		// Comparing sets allows any order, but a repeated id would leave another id missing and
		// fail.
		TestSupport.waitFor(() -> false, 300);
		java.util.Set<Long> told = new java.util.HashSet<Long>();
		for (int i = 0; i < ids.length; i++) {
			PcClient.Notice notice = pc.readNotice(111);
			told.add(notice.body.readLong());
			assertEquals(state, notice.body.readInt());
		}
		assertEquals(java.util.Set.of(ids), told);
	}

	private void expectNotice(PcClient pc, int command, long id, int state) throws Exception {
		// waitFor on a false condition is a fixed 300 ms pause, letting the observer push its
		// notice.
		TestSupport.waitFor(() -> false, 300);
		PcClient.Notice notice = pc.readNotice(command);
		assertEquals(id, notice.body.readLong());
		assertEquals(state, notice.body.readInt());
	}

	@Test
	public void phoneChangesToMessagesAndCallsAreNoticed() throws Exception {
		try (PcClient pc = new PcClient()) {
			// Session 0 handshake so this connection receives notices.
			pc.send(1, 0);
			pc.readNotice(2);
			long id = sms("5550001", "new one", 1000, 1);
			// Message states seen here: 0 on insert, 2 once marked read, 1 on delete.
			expectNotice(pc, 111, id, 0);
			ContentValues read = new ContentValues();
			read.put("read", 1);
			resolver.update(ContentUris.withAppendedId(SMS, id), read, null, null);
			expectNotice(pc, 111, id, 2);
			resolver.delete(ContentUris.withAppendedId(SMS, id), null, null);
			expectNotice(pc, 111, id, 1);
			// all marked read, then all deleted, at once: each message is told
			long older = sms("5550001", "first", 2000, 1);
			expectNotice(pc, 111, older, 0);
			long newer = sms("5550001", "second", 3000, 1);
			expectNotice(pc, 111, newer, 0);
			// One update of the whole table marks both rows, and each still gets its own notice.
			resolver.update(SMS, read, null, null);
			expectNotices(pc, 2, older, newer);
			resolver.delete(SMS, "_id>0", null);
			expectNotices(pc, 1, older, newer);

			ContentValues call = new ContentValues();
			call.put("number", "5550002");
			call.put("date", 1000L);
			// Call notices use command 202 with the same states: 0 inserted, 2 after new is set to
			// 0, 1 deleted.
			call.put("type", 3);
			long callId = ContentUris.parseId(resolver.insert(CALLS, call));
			expectNotice(pc, 202, callId, 0);
			ContentValues seen = new ContentValues();
			seen.put("new", 0);
			resolver.update(ContentUris.withAppendedId(CALLS, callId), seen, null, null);
			expectNotice(pc, 202, callId, 2);
			// Repeating the same update must give no notice, since the next notice read is the
			// second call's insert.
			resolver.update(ContentUris.withAppendedId(CALLS, callId), seen, null, null);
			call.put("date", 2000L);
			long second = ContentUris.parseId(resolver.insert(CALLS, call));
			expectNotice(pc, 202, second, 0);
			resolver.delete(ContentUris.withAppendedId(CALLS, callId), null, null);
			expectNotice(pc, 202, callId, 1);
		}
	}

	@Test
	public void mtkPropertiesGiveTheMtkPhoneAndDeviceInfoItsSimFields() throws Exception {
		// setprop through ShellUtils sets the hardware, SIM state and phone-type properties; the
		// finally block deletes the file named by PCASSIST_PROPS and rebuilds the manager.
		ShellUtils.execCommand("setprop ro.hardware mt6589 && setprop gsm.sim.state READY && setprop gsm.current.phone-type 1,2", false, false);
		try {
			new NdTelephonyManager();
			// Clearing the phone field makes Phone() choose again from the current properties,
			// which must give mtkPhone.
			TestSupport.setField(NdTelephonyManager.getInstance(), "phone", null);
			assertTrue(NdTelephonyManager.getInstance().Phone() instanceof mtkPhone);
			TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			try (PcClient pc = new PcClient()) {
				pc.send(1000, 51);
				// Same field layout as device info; keys 9 to 13 carry the two phones' types and
				// SIM states.
				Map<Integer, Object> info = PcClient.fields(pc.readReply(1000, 51), "siiissiiiiiiiii",
						0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 6);
				assertEquals(1, info.get(9));
				assertEquals(telephony.getPhoneType(), info.get(10));
				assertEquals(2, info.get(11));
				assertEquals(telephony.getSimState(), info.get(12));
				assertEquals(TelephonyManager.SIM_STATE_READY, info.get(13));
			}
			// a Motorola phone with no second phone service says 0
			assertEquals(0, new com.caltetor.pcassist.phone.motoPhone().getSim2State());
			assertEquals(0, new com.caltetor.pcassist.phone.motoPhone().getPhone2Type());
		} finally {
			new File(System.getenv("PCASSIST_PROPS")).delete();
			new NdTelephonyManager();
			TestSupport.setField(NdTelephonyManager.getInstance(), "phone", null);
		}
	}

	/**
	 * Idles so the dialog is shown, clicks its positive button, and idles again so the click's
	 * work runs.
	 */
	private static void clickPositive() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks the options menu item by its title string, then lets posted work run.
	 */
	private static void choose(MainActivity activity, int title) {
		TestSupport.chooseMenuItem(activity, activity.getString(title));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types the name into the export dialog and confirms. It waits until BACKUP_PATH/name.xml has
	 * content and the progress dialog is closed, then returns that file.
	 */
	private static File export(MainActivity activity, String name) throws Exception {
		choose(activity, R.string.pref_title_export);
		((android.widget.EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		clickPositive();
		File exported = new File(StorageUtils.BACKUP_PATH, name + ".xml");
		assertTrue(TestSupport.waitFor(() -> exported.length() > 0 && !ShadowProgressDialog.getLatestDialog().isShowing(), 5000));
		return exported;
	}

	@Test
	public void menuExportWritesTheNamedFileAndImportReadsItBackOrFails() throws Exception {
		File folder = new File(StorageUtils.BACKUP_PATH);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			sms("5550001", "first <one>\nsecond\tline", 1000, 1);
			sms("5550001", "second", 2000, 2);
			sms("5550002", "third", 3000, 1);
			// A draft with a null address is exported and imported too, which brings the count
			// back to four rows.
			sms(null, "draft", 500, 3);
			File exported = export(activity, "mine");
			String xml = new String(java.nio.file.Files.readAllBytes(exported.toPath()), "UTF-8");
			// Messages are grouped under their address. In the body, < and > become entities,
			// newline becomes &#10; and tab becomes &#9;.
			assertTrue(xml, xml.contains("<address data=\"5550001\"><sms date=\"1000\" read=\"0\" status=\"-1\" type=\"1\" body=\"first &lt;one&gt;&#10;second&#9;line\"/>"));

			resolver.delete(SMS, null, null);
			choose(activity, R.string.pref_title_import);
			clickPositive();
			assertTrue(TestSupport.waitFor(() -> TestSupport.column(SMS, "_id", null).size() == 4 && !ShadowProgressDialog.getLatestDialog().isShowing(), 5000));
			List<String> mine = List.of("draft", "first <one>\nsecond\tline", "second", "third");
			assertEquals(mine, TestSupport.column(SMS, "body", null));

			resolver.delete(SMS, null, null);
			sms("5550003", "fourth", 4000, 1);
			File other = export(activity, "other");
			// the second file picked, then the next import's checked first item is the one that comes in
			for (int pick : new int[] { 1, 0 }) {
				resolver.delete(SMS, null, null);
				choose(activity, R.string.pref_title_import);
				android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// The order of the file list is not fixed, so the expected bodies follow the name
				// at the picked index.
				List<String> bodies = "mine.xml".equals(shadowOf(dialog).getItems()[pick].toString()) ? mine : List.of("fourth");
				if (pick > 0)
					shadowOf(dialog).clickOnItem(pick);
				clickPositive();
				assertTrue(TestSupport.waitFor(() -> TestSupport.column(SMS, "body", null).equals(bodies) && !ShadowProgressDialog.getLatestDialog().isShowing(), 5000));
			}
			other.delete();

			// Once other.xml is gone, mine.xml is the only file; with non-XML text in it, import
			// toasts info_failure.
			java.nio.file.Files.write(exported.toPath(), "not a backup".getBytes());
			choose(activity, R.string.pref_title_import);
			clickPositive();
			assertTrue(TestSupport.waitFor(() -> activity.getString(R.string.info_failure).equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			for (File file : folder.listFiles())
				file.delete();
			folder.delete();
			folder.getParentFile().delete();
		}
	}

	/**
	 * Waits up to 10 s for the toast, then resets ShadowToast so the next wait cannot match an
	 * older toast.
	 */
	private static void waitForToast(int text) {
		assertTrue(TestSupport.waitFor(() -> RuntimeEnvironment.getApplication().getString(text)
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
		ShadowToast.reset();
	}

	@Test
	public void backupAndRestoreRunTheirRootCommandsAndReportTheResult() throws Exception {
		File tar = new File("/sdcard/mmssms.tar");
		// the phone's /sdcard and the SMS provider's folder that root backs up and restores
		File provider = new File("/data/data/com.android.providers.telephony");
		java.nio.file.Path db = new File(provider, "databases/mmssms.db").toPath();
		tar.getParentFile().mkdirs();
		new File(provider, "app_parts").mkdirs();
		db.toFile().getParentFile().mkdirs();
		try {
			java.nio.file.Files.write(db, "messages".getBytes());
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			choose(activity, R.string.pref_title_backup);
			// A backup from an existing database toasts info_done.
			waitForToast(R.string.info_done);

			java.nio.file.Files.write(db, "changed".getBytes());
			choose(activity, R.string.pref_title_restore);
			// A good restore shows a dialog with the done and kill lines, and the database content
			// returns to "messages".
			String killNotice = activity.getString(R.string.info_done) + '\n' + activity.getString(R.string.info_kill);
			assertTrue(TestSupport.waitFor(() -> killNotice.equals(String.valueOf(
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
			assertEquals("messages", new String(java.nio.file.Files.readAllBytes(db)));
			// with no provider folder to extract into, tar fails
			new ProcessBuilder("rm", "-rf", provider.getPath()).start().waitFor();
			choose(activity, R.string.pref_title_restore);
			waitForToast(R.string.info_failure);
			// Recreates the databases folder for the cases that follow.
			db.toFile().getParentFile().mkdirs();

			// an archive that the backup did not write is not restored
			java.nio.file.Files.write(db, "other".getBytes());
			assertEquals(0, new ProcessBuilder("tar", "-czf", tar.getPath(), "-C", provider.getPath(),
					"databases/mmssms.db").start().waitFor());
			// The archive holds "other", so if a restore ran it would show that text; the file
			// must stay "changed".
			java.nio.file.Files.write(db, "changed".getBytes());
			choose(activity, R.string.pref_title_restore);
			waitForToast(R.string.info_failure);
			assertEquals("changed", new String(java.nio.file.Files.readAllBytes(db)));

			// with no SMS database tar fails, and the archive still there is no success
			java.nio.file.Files.delete(db);
			choose(activity, R.string.pref_title_backup);
			waitForToast(R.string.info_failure);
			// With the archive gone, restore shows info_file_not_found in a dialog.
			tar.delete();
			choose(activity, R.string.pref_title_restore);
			assertEquals(activity.getString(R.string.info_file_not_found), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		} finally {
			// Removes the archive and the provider folder; the parent folders are deleted only if
			// empty, since File.delete fails on a directory that still has entries.
			tar.delete();
			tar.getParentFile().delete();
			new ProcessBuilder("rm", "-rf", provider.getPath()).start().waitFor();
			provider.getParentFile().delete();
			provider.getParentFile().getParentFile().delete();
		}
	}
}
