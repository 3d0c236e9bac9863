/*
 * Exercises the contact commands end to end: contacts, groups and data rows are written straight
 * into the phone's contacts provider or sent from PcClient as save streams, then checked through
 * replies, notices and provider queries. phoneContact and data build rows the way the phone's
 * contacts app stores them, recordsOf and contactOf map listings and raw ids back to contact ids,
 * and contact with END and LAST assembles the streams commands 13 and 400 read. Commands that send
 * no reply here are followed by a 1000 round trip before the provider is checked.
 */
package com.caltetor.pcassist;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.caltetor.pcassist.contacts.Contact;
import com.caltetor.pcassist.contacts.ContactManager;
import com.caltetor.pcassist.contacts.Organization;
import com.caltetor.pcassist.contacts.PhotoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Separates the fields inside one text record; split with limit -1 in recordsOf keeps empty
	 * fields, so their positions stay fixed.
	 */
	private static final String SEP = "<%_sep_%>";
	/**
	 * Stored as each full contact's photo and expected back byte for byte from the photo command.
	 */
	private static final byte[] PHOTO = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4 };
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
	 * columns come as name and value pairs, so an odd count fails on the missing value; byte
	 * arrays go in as blobs and every other value as its String.valueOf text, so the type 2 is
	 * stored as the string 2.
	 */
	private void data(long raw, String mimetype, Object... columns) {
		ContentValues row = new ContentValues();
		row.put(Data.RAW_CONTACT_ID, raw);
		row.put(Data.MIMETYPE, mimetype);
		for (int i = 0; i < columns.length; i += 2) {
			if (columns[i + 1] instanceof byte[])
				row.put((String) columns[i], (byte[]) columns[i + 1]);
			else
				row.put((String) columns[i], String.valueOf(columns[i + 1]));
		}
		resolver.insert(Data.CONTENT_URI, row);
	}

	/** A contact as the phone's own contacts app saves it; returns its contact id. */
	private long phoneContact(String given, String family, String number, boolean everyKind) {
		// The raw contact is inserted empty and filled by data rows; its aggregate contact id is
		// read back afterwards, since the commands and notices address contacts by that id.
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		data(raw, "vnd.android.cursor.item/name", "data2", given, "data3", family);
		data(raw, "vnd.android.cursor.item/phone_v2", "data1", number, "data2", 2);
		if (everyKind) {
			data(raw, "vnd.android.cursor.item/email_v2", "data1", given + "@example.org", "data2", 1);
			data(raw, "vnd.android.cursor.item/postal-address_v2", "data4", "1 Main St", "data7", "Springfield", "data2", 1);
			data(raw, "vnd.android.cursor.item/im", "data1", given + "_im", "data5", 4);
			data(raw, "vnd.android.cursor.item/organization", "data1", "Acme", "data4", "Engineer", "data2", 1);
			data(raw, "vnd.android.cursor.item/website", "data1", "http://" + given + ".example.org", "data2", 7);
			data(raw, "vnd.android.cursor.item/note", "data1", "note of " + given);
			// The date's last digit is the given name's length, so Ann gives 1990-04-03, which the
			// listing test expects.
			data(raw, "vnd.android.cursor.item/contact_event", "data1", "1990-04-0" + given.length());
			data(raw, "vnd.android.cursor.item/photo", "data15", PHOTO);
		}
		return contactOf(raw);
	}

	private long contactOf(long raw) {
		// Expects the row of that raw id to exist; its single column is the contact id.
		Cursor c = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw),
				new String[] { RawContacts.CONTACT_ID }, null, null, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** The records of one contact: "kind:first value after the three ids". */
	private static List<String> recordsOf(List<String> records, long contactId) {
		List<String> kinds = new ArrayList<String>();
		for (String record : records) {
			// Text after the first colon is split on SEP; field 2 is the contact id and field 3
			// the first value, so Ann's name record becomes 9:Ann Lee.
			String[] parts = record.substring(record.indexOf(':') + 1).split(SEP, -1);
			if (parts[2].equals(String.valueOf(contactId)))
				kinds.add(record.substring(0, record.indexOf(':')) + ":" + parts[3]);
		}
		return kinds;
	}

	@Test
	public void listAndReadGiveEveryRecordKindOfEachContact() throws Exception {
		try (PcClient pc = new PcClient()) {
			// With no contacts yet, command 3 answers with a bare frame: 12, the command, the
			// session and two zero ints.
			pc.send(3, 40);
			assertEquals(12, pc.readInt());
			assertEquals(3, pc.readInt());
			assertEquals(40, pc.readInt());
			assertEquals(0, pc.readInt());
			assertEquals(0, pc.readInt());

			long ann = phoneContact("Ann", "Lee", "5550001", true);
			long bob = phoneContact("Bob", "Ray", "5550002", true);
			pc.send(3, 41);
			List<String> all = PcClient.textFields(pc.readReply(3, 41));
			List<String> annRecords = recordsOf(all, ann);
			// The message shows Ann's actual records when one is missing; each expected entry
			// comes from the data rows phoneContact wrote.
			assertTrue(annRecords.toString(), annRecords.containsAll(java.util.Arrays.asList("9:Ann Lee", "2:2",
					"3:Ann@example.org", "4:null", "6:Ann_im", "7:Acme", "8:http://Ann.example.org", "5:note of Ann",
					"16:1990-04-03", "11: 1")));
			assertTrue(recordsOf(all, bob).contains("9:Bob Ray"));
			// Both contacts were made with every kind, so their record counts match.
			assertEquals(annRecords.size(), recordsOf(all, bob).size());

			// Command 4 takes one contact id and answers with that contact's records only.
			pc.send(4, 42, bob);
			List<String> one = PcClient.textFields(pc.readReply(4, 42));
			assertEquals(recordsOf(all, bob).size(), one.size());
			assertTrue(recordsOf(one, ann).isEmpty());
		}
	}

	@Test
	public void photoOfContactComesBackAndNoneGivesNoFrame() throws Exception {
		long ann = phoneContact("Ann", "Lee", "5550001", true);
		long bob = phoneContact("Bob", "Ray", "5550002", false);
		try (PcClient pc = new PcClient()) {
			// Bob has no photo, so session 50 gets no frame at all and the next reply read belongs
			// to session 51.
			pc.send(17, 50, (int) bob);
			pc.send(17, 51, (int) ann);
			byte[] photo = pc.readReply(17, 51);
			// The photo reply leads with the contact id as an int, followed by the raw photo
			// bytes.
			assertEquals((int) ann, new java.io.DataInputStream(new java.io.ByteArrayInputStream(photo)).readInt());
			assertArrayEquals(PHOTO, java.util.Arrays.copyOfRange(photo, 4, photo.length));
		}
	}

	@Test
	public void groupsComeOneFrameEachWithOnlyTheirOwnRows() throws Exception {
		for (String title : new String[] { "Family", "Work" }) {
			ContentValues group = new ContentValues();
			group.put("title", title);
			resolver.insert(ContactsContract.Groups.CONTENT_URI, group);
		}
		try (PcClient pc = new PcClient()) {
			pc.send(5, 70);
			for (String title : new String[] { "Family", "Work" }) {
				// Frame length, read and not checked; the groups come one frame each, Family
				// before Work.
				pc.readInt();
				assertEquals(5, pc.readInt());
				assertEquals(70, pc.readInt());
				List<String> rows = PcClient.textFields(pc.readBytes(pc.readInt()));
				// Each group frame holds two rows, the second being 1: followed by the group's
				// title.
				assertEquals(2, rows.size());
				assertEquals("1:" + title, rows.get(1));
			}
		}
	}

	private static Object[] contact(int state, long id, Object... fields) {
		// Prefix of each contact in a save stream: 0, the state (0 here for new contacts, 2 for an
		// update), the contact id as an int, then its field groups.
		Object[] all = new Object[fields.length + 3];
		all[0] = 0;
		all[1] = state;
		all[2] = (int) id;
		System.arraycopy(fields, 0, all, 3, fields.length);
		return all;
	}

	/**
	 * Each contact's fields close with END; the stream then gives 0 when another contact follows
	 * or LAST after the final one.
	 */
	private static final int END = Integer.MAX_VALUE, LAST = Integer.MIN_VALUE + 1;

	@Test
	public void saveImportsContactsWithOnlyTheirOwnFieldsAndUpdatesPastUnchangedPhoto() throws Exception {
		// Session 60 opens the stream. Ann's groups carry name, phone, email, event, note,
		// organization, address and photo, Bob's only name and phone, and the asserts check that
		// none of Ann's rows end up on Bob.
		Object[] stream = TestSupport.concat(new Object[] { 60, 0, 0 },
				contact(0, 0, 9, 0, 0, "Ann Lee", "Ann", "Lee", 2, 0, 0, 0, 2, "5550001", 1,
						3, 0, 0, 0, 1, "ann@example.org", 0, 16, 0, 0, 0, "1990-04-03", 5, 0, 0, 0, "friend",
						7, 0, 0, 0, 1, "Acme", "Engineer", "Lead", 0,
						4, 0, 0, 0, "PO 1", "1 Main St", "Springfield", "IL", "62701", "USA", 1, 0,
						12, 0, 0, 0, PHOTO.length, PHOTO, END, 0),
				contact(0, 0, 9, 0, 0, "Bob Ray", "Bob", "Ray", 2, 0, 0, 0, 2, "5550002", 0, END, LAST));
		try (PcClient pc = new PcClient()) {
			pc.send(13, stream);
			// The reply frame has an empty payload and is followed by one more int, END.
			assertEquals(0, pc.readReply(13, 60).length);
			assertEquals(END, pc.readInt());

			// Sorted by _id so Ann's raw contact, imported first, is the first row.
			Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { "_id", "contact_id" }, null, null, "_id");
			assertEquals(2, c.getCount());
			c.moveToFirst();
			String annRaw = c.getString(0), ann = c.getString(1);
			c.moveToNext();
			String bobRaw = c.getString(0);
			c.close();
			assertEquals(List.of("5550001"), TestSupport.column(Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?", annRaw, "vnd.android.cursor.item/phone_v2"));
			for (String kind : new String[] { "email_v2", "contact_event", "note", "organization", "postal-address_v2", "photo" })
				assertEquals(kind, 1, TestSupport.column(Data.CONTENT_URI, "_id", "raw_contact_id=? AND mimetype=?", annRaw, "vnd.android.cursor.item/" + kind).size());
			assertFalse(TestSupport.column(Data.CONTENT_URI, "data2", "raw_contact_id=? AND mimetype=?", bobRaw, "vnd.android.cursor.item/name").contains("Ann"));
			assertEquals(0, TestSupport.column(Data.CONTENT_URI, "_id", "raw_contact_id=? AND mimetype=?", bobRaw, "vnd.android.cursor.item/contact_event").size());

			String phone = TestSupport.column(Data.CONTENT_URI, "_id", "raw_contact_id=? AND mimetype=?", annRaw, "vnd.android.cursor.item/phone_v2").get(0);
			String photo = TestSupport.column(Data.CONTENT_URI, "_id", "raw_contact_id=? AND mimetype=?", annRaw, "vnd.android.cursor.item/photo").get(0);
			String email = TestSupport.column(Data.CONTENT_URI, "_id", "raw_contact_id=? AND mimetype=?", annRaw, "vnd.android.cursor.item/email_v2").get(0);
			// State 2 updates Ann: the 13 group names her raw id, the phone and email groups name
			// their existing data row ids with new values and the label Office, and the photo
			// group gives -1 and no bytes, after which the stream still closes with END and LAST.
			pc.send(13, TestSupport.concat(new Object[] { 61, 0, 0 }, contact(2, Long.parseLong(ann),
					13, 0, Integer.parseInt(annRaw), 2, 2, Integer.parseInt(phone), Integer.parseInt(annRaw), 2, "5559999", 1,
					3, 2, Integer.parseInt(email), Integer.parseInt(annRaw), 0, "ann@work.example.org", "Office", 0,
					12, Integer.parseInt(photo), Integer.parseInt(annRaw), -1, 0, END, LAST)));
			pc.readReply(13, 61);
			assertEquals(List.of("5559999"), TestSupport.column(Data.CONTENT_URI, "data1", "_id=?", phone));
			// a custom type keeps its label
			assertEquals(List.of("Office"), TestSupport.column(Data.CONTENT_URI, "data3", "_id=?", email));
		}
	}

	/**
	 * Each saved contact writes a record as an int length then UTF-8 text; this reads one and
	 * resets the buffer so the next save's record starts at offset 0.
	 */
	private static String record(java.io.ByteArrayOutputStream records) throws Exception {
		byte[] bytes = records.toByteArray();
		records.reset();
		return new String(bytes, 4, new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes)).readInt(), "UTF-8");
	}

	@Test
	public void directSavesWriteTheirFieldsAndReportTheirResult() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		java.io.ByteArrayOutputStream records = new java.io.ByteArrayOutputStream();
		// a new contact with a photo and no phone, then an update that names no name and no photo
		Contact ann = new Contact();
		ann.setTransationId(7);
		ann.setGivenName("Ann");
		PhotoItem photo = new PhotoItem();
		photo.setData(PHOTO);
		ann.addPhoto(photo);
		// save returns the new raw id, and the record gives transaction id, state, 1 and that raw
		// id, tab-separated.
		long raw = ann.save(context, records);
		assertEquals("7\t0\t1\t" + raw, record(records));
		assertEquals(List.of(String.valueOf(raw)), TestSupport.column(Data.CONTENT_URI, "raw_contact_id", "mimetype=?", "vnd.android.cursor.item/photo"));
		Contact edit = new Contact();
		edit.setTransationId(8);
		edit.setId(contactOf(raw));
		edit.setRawId(raw);
		edit.setDataState(2);
		// An update naming neither name nor photo still saves, reporting state 2 for transaction
		// 8.
		edit.save(context, records);
		assertEquals("8\t2\t1\t" + raw, record(records));

		Organization org = new Organization("Acme", "Lead");
		org.setContactId(raw);
		// save returns 1 here, and data4 holds the constructor's second argument, Lead.
		assertEquals(1, org.save(context));
		assertEquals(List.of("Lead"), TestSupport.column(Data.CONTENT_URI, "data4", "mimetype=?", "vnd.android.cursor.item/organization"));

		Contact bob = new Contact();
		bob.setGivenName("Bob");
		// barchInsert returns true and writes the given name into data2 of a name row.
		assertTrue(bob.barchInsert(context));
		assertEquals(List.of("Bob"), TestSupport.column(Data.CONTENT_URI, "data2", "mimetype=? AND data2='Bob'", "vnd.android.cursor.item/name"));

		// an import cut short is no success
		assertFalse(ContactManager.saveContact(context, new java.io.DataInputStream(new java.io.ByteArrayInputStream(
				PcClient.body(60, 0, 0, 0))), new java.io.DataOutputStream(records)));
	}

	private static final String MEMBER = "vnd.android.cursor.item/group_membership";

	private static List<String> groupsOf(String raw) {
		// Group ids come from data1 of membership rows, each mapped to its title in the groups
		// table.
		List<String> titles = new ArrayList<String>();
		for (String group : TestSupport.column(Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?", raw, MEMBER))
			titles.addAll(TestSupport.column(ContactsContract.Groups.CONTENT_URI, "title", "_id=?", group));
		return titles;
	}

	@Test
	public void saveKeepsGroupsImsAndWebsitesAndGroupDeleteKeepsOtherData() throws Exception {
		try (PcClient pc = new PcClient()) {
			// Kinds 6 and 8 carry the im and website, and each kind 10 names a group by title with
			// id 0; neither Friends nor Work existed, and the later group list shows both created.
			pc.send(13, TestSupport.concat(new Object[] { 62, 0, 0 }, contact(0, 0, 9, 0, 0, "Ann Lee", "Ann", "Lee",
					6, 0, 0, 4, "ann_im", "", 8, 0, 0, 7, "http://ann.example.org", "",
					10, 0, 0, 0, "Friends", 10, 0, 0, 0, "Work", END, LAST)));
			pc.readReply(13, 62);
			// Reads the END that follows the save reply, as after session 60.
			pc.readInt();
			String raw = TestSupport.column(RawContacts.CONTENT_URI, "_id", null).get(0);
			long ann = contactOf(Long.parseLong(raw));
			assertEquals(List.of("Friends", "Work"), groupsOf(raw));
			pc.send(4, 63, ann);
			List<String> records = recordsOf(PcClient.textFields(pc.readReply(4, 63)), ann);
			assertEquals(List.of("9:Ann Lee", "6:ann_im", "8:http://ann.example.org"), records);

			// Id of the membership row tying Ann to Work, used below to remove it.
			String work = TestSupport.column(Data.CONTENT_URI, "_id", "mimetype=? AND data1 IN (SELECT _id FROM groups WHERE title='Work')", MEMBER).get(0);
			// Command 7 sends no reply here; the 1000 reply is read back before any query, which
			// the test relies on to know the group save is done.
			pc.send(7, 0, 0, 0, "Family");
			pc.send(1000, 66);
			pc.readReply(1000, 66);
			String family = TestSupport.column(ContactsContract.Groups.CONTENT_URI, "_id", "title='Family'").get(0);
			// Membership state 1 with Work's row id drops that membership and state 0 with
			// Family's group id adds one; the Work group itself stays, as the group list shows.
			pc.send(13, TestSupport.concat(new Object[] { 64, 0, 0 }, contact(2, ann, 13, 0, Integer.parseInt(raw),
					10, 1, Integer.parseInt(work), 0, "Work", 10, 0, 0, Integer.parseInt(family), "Family", END, LAST)));
			pc.readReply(13, 64);
			pc.readInt();
			assertEquals(List.of("Friends", "Family"), groupsOf(raw));
			assertEquals(List.of("Friends", "Work", "Family"), TestSupport.column(ContactsContract.Groups.CONTENT_URI, "title", null));

			String friends = TestSupport.column(ContactsContract.Groups.CONTENT_URI, "_id", "title='Friends'").get(0);
			// An organization row whose data1 equals the Friends group id: deleting that group
			// must remove only membership rows and leave this row.
			data(Long.parseLong(raw), "vnd.android.cursor.item/organization", "data1", friends);
			pc.send(7, 0, 1, Integer.parseInt(friends), "Friends");
			pc.send(1000, 65);
			pc.readReply(1000, 65);
			assertEquals(List.of("Family"), groupsOf(raw));
			assertEquals(List.of(friends), TestSupport.column(Data.CONTENT_URI, "data1", "mimetype=?", "vnd.android.cursor.item/organization"));
		}
	}

	@Test
	public void restoreReportsProgressWithoutAFloodOfChangeNotices() throws Exception {
		PcClient notices = new PcClient();
		notices.send(1, 0);
		notices.readNotice(2);
		Object[] stream = { 80, 0, 0 };
		// Six name-only contacts; only the sixth closes with LAST.
		for (int i = 1; i <= 6; i++)
			stream = TestSupport.concat(stream, contact(0, 0, 9, 0, 0, "P" + i, "Given" + i, "Family" + i, END, i == 6 ? LAST : 0));
		try (PcClient pc = new PcClient()) {
			pc.send(400, stream);
			// the phone runs its main thread meanwhile, as Android does
			assertTrue(TestSupport.waitFor(pc::hasReply, 10000));
			pc.readReply(400, 80);
		}
		PcClient.Notice progress = notices.readNotice(400);
		assertEquals(5L, progress.body.readLong());
		assertEquals(Integer.MAX_VALUE, notices.readNotice(400).body.readLong());
		assertEquals(6, TestSupport.column(Data.CONTENT_URI, "_id", "mimetype=? AND data2 LIKE 'Given%'", "vnd.android.cursor.item/name").size());
		// Sleeping and then waiting leaves time for any late change notices, so expectNoNotice(14)
		// shows the restore sent none.
		Thread.sleep(500);
		TestSupport.waitFor(() -> false, 500);
		notices.expectNoNotice(14);
		notices.close();
	}

	@Test
	public void batchDeleteRemovesContactsAndGroupSaveAddsRenamesDeletes() throws Exception {
		long ann = phoneContact("Ann", "Lee", "5550001", false);
		long bob = phoneContact("Bob", "Ray", "5550002", false);
		long cid = phoneContact("Cid", "Poe", "5550003", false);
		try (PcClient pc = new PcClient()) {
			// Command 6 takes 0, a count of 2, then the contact ids to delete, Ann and Cid; group
			// save 7 with state 0 and id 0 adds Friends.
			pc.send(6, 0, 2, (int) ann, (int) cid);
			pc.send(7, 0, 0, 0, "Friends");
			pc.send(1000, 90);
			pc.readReply(1000, 90);
			Cursor left = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { "_id" }, null, null, null);
			assertEquals(1, left.getCount());
			left.moveToFirst();
			assertEquals(bob, left.getLong(0));
			left.close();
			// Each phoneContact without every kind writes two data rows, name and phone, so the
			// one remaining raw contact gives 2 / 2 = 1.
			assertEquals(1, TestSupport.column(Data.CONTENT_URI, "_id", "raw_contact_id IN (SELECT _id FROM raw_contacts)").size() / 2);

			Cursor group = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { "_id", "title" }, null, null, null);
			group.moveToFirst();
			int id = group.getInt(0);
			assertEquals("Friends", group.getString(1));
			group.close();
			// State 2 renames the group with this id; state 1 below deletes it.
			pc.send(7, 0, 2, id, "Best friends");
			pc.send(1000, 91);
			pc.readReply(1000, 91);
			group = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { "title" }, null, null, null);
			group.moveToFirst();
			assertEquals("Best friends", group.getString(0));
			group.close();
			pc.send(7, 0, 1, id, "Best friends");
			pc.send(1000, 92);
			pc.readReply(1000, 92);
			group = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { "title" }, null, null, null);
			assertEquals(0, group.getCount());
			group.close();
			// Deleting Bob directly with a null output stream still returns true.
			assertTrue(ContactManager.batchDeleteContacts(RuntimeEnvironment.getApplication(), new java.io.DataInputStream(
					new java.io.ByteArrayInputStream(PcClient.body(0, 1, (int) bob))), null));
		}
	}

	private PcClient.Notice contactNotice(PcClient pc) throws Exception {
		// Waits out 300 ms so the change has time to reach this connection as a 14 notice.
		TestSupport.waitFor(() -> false, 300);
		return pc.readNotice(14);
	}

	@Test
	public void phoneChangesToContactsAndGroupsAreNoticed() throws Exception {
		try (PcClient pc = new PcClient()) {
			pc.send(1, 0);
			pc.readNotice(2);
			long ann = phoneContact("Ann", "Lee", "5550001", false);
			PcClient.Notice added = contactNotice(pc);
			// A 14 notice gives the contact id as a long, then an int: 0 after the add, 2 after
			// the number change, 1 after the delete.
			assertEquals(ann, added.body.readLong());
			assertEquals(0, added.body.readInt());

			ContentValues number = new ContentValues();
			number.put("data1", "5550009");
			resolver.update(Data.CONTENT_URI, number, "mimetype=?", new String[] { "vnd.android.cursor.item/phone_v2" });
			PcClient.Notice changed = contactNotice(pc);
			assertEquals(ann, changed.body.readLong());
			assertEquals(2, changed.body.readInt());

			resolver.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann), null, null);
			PcClient.Notice deleted = contactNotice(pc);
			assertEquals(ann, deleted.body.readLong());
			assertEquals(1, deleted.body.readInt());

			// a synced account's contact is only flagged deleted, and may leave its aggregate:
			// each is told once, by the contact id it had
			long bob = phoneContact("Bob", "Ray", "5550002", false);
			assertEquals(bob, contactNotice(pc).body.readLong());
			long cid = phoneContact("Cid", "Poe", "5550003", false);
			assertEquals(cid, contactNotice(pc).body.readLong());
			for (long gone : new long[] { bob, cid }) {
				ContentValues flag = new ContentValues();
				flag.put(RawContacts.DELETED, 1);
				if (gone == cid)
					flag.put(RawContacts.CONTACT_ID, 0);
				resolver.update(RawContacts.CONTENT_URI, flag, "contact_id=?", new String[] { String.valueOf(gone) });
				deleted = contactNotice(pc);
				assertEquals(gone, deleted.body.readLong());
				assertEquals(1, deleted.body.readInt());
			}
			long dan = phoneContact("Dan", "Orr", "5550004", false);
			assertEquals(dan, contactNotice(pc).body.readLong());
			// After Dan's add no further 14 notice may come, so no deletion above was told twice.
			TestSupport.waitFor(() -> false, 500);
			pc.expectNoNotice(14);

			ContentValues group = new ContentValues();
			group.put("title", "Family");
			resolver.insert(ContactsContract.Groups.CONTENT_URI, group);
			TestSupport.waitFor(() -> false, 300);
			// Adding a group gives a notice with command 16.
			assertEquals(16, pc.readNotice(16).command);
		}
	}
}
