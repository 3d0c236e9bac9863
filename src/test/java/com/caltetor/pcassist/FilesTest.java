/*
 * Checks the file commands against files under the phone's external storage: listing a folder or
 * file (3010), pulling and pushing bytes (3000, 3009), deleting (3006) and moving (3007), plus
 * FileManager.execCommand on large output. Pull and push results arrive as 3008 and 3009 notices
 * on a second connection opened by persistent with command 1 before the transfers. listing reads
 * the length-prefixed entries that follow a 3010 header until the phone ends the stream.
 */
package com.caltetor.pcassist;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	private File root;

	@Before
	public void start() {
		TestSupport.startApp();
		root = Environment.getExternalStorageDirectory();
	}

	@After
	public void stop() throws Exception {
		TestSupport.stopApp();
	}

	/**
	 * Creates missing parent folders first, so names like sub/b.txt work, and writes the text as
	 * UTF-8.
	 */
	static File file(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The listing after its header: "path=size" for each entry, the folder flag first. */
	private static List<String> listing(PcClient pc, int session) throws IOException {
		assertEquals(12, pc.readInt());
		assertEquals(3010, pc.readInt());
		assertEquals(session, pc.readInt());
		assertEquals(4, pc.readInt());
		assertEquals(4, pc.readInt());
		List<String> entries = new ArrayList<String>();
		entries.add("folder=" + pc.readInt());
		pc.finishSending();
		while (true) {
			int length;
			try {
				// Entries continue until the phone ends the stream; EOFException marks that end,
				// not an error.
				length = pc.readInt();
			} catch (java.io.EOFException end) {
				return entries;
			}
			byte[] name = pc.readBytes(pc.readInt());
			// Each entry's length covers its name plus 12 bytes, 4 for the name length and 8 for
			// the size, so a 20-byte path gives 32.
			assertEquals(length, name.length + 12);
			entries.add(new String(name, StandardCharsets.UTF_8) + "=" + pc.readLong());
		}
	}

	@Test
	public void listGivesAFoldersFilesWithSizesAndOneFileAlone() throws Exception {
		File docs = new File(root, "docs");
		File a = file(docs, "a.txt", "abc");
		File b = file(docs, "sub/b.txt", "hello");
		try (PcClient pc = new PcClient()) {
			pc.send(3010, 1, docs.getPath());
			List<String> entries = listing(pc, 1);
			assertEquals("folder=1", entries.get(0));
			// The listing descends into sub, giving 3 and 5 bytes for abc and hello, while sub
			// itself gets no entry: the flag plus two files makes 3.
			assertTrue(entries.containsAll(List.of(a.getPath() + "=3", b.getPath() + "=5")));
			assertEquals(3, entries.size());
		}
		try (PcClient pc = new PcClient()) {
			pc.send(3010, 2, a.getPath());
			// A file path lists just that file, with folder flag 0.
			assertEquals(List.of("folder=0", a.getPath() + "=3"), listing(pc, 2));
		}
	}

	private static PcClient persistent() throws IOException {
		// Opened before the transfers so their 3008 and 3009 notices have a connection to arrive
		// on.
		PcClient notices = new PcClient();
		notices.send(1, 0);
		notices.readNotice(2);
		return notices;
	}

	/** A 3008 or 3009 notice: session, result, message. */
	private static void result(PcClient notices, int command, int session, int result, String message) throws IOException {
		PcClient.Notice notice = notices.readNotice(command);
		assertEquals(session, notice.body.readInt());
		assertEquals(result, notice.body.readInt());
		// The message is an int length then that many UTF-8 bytes.
		byte[] text = new byte[notice.body.readInt()];
		notice.body.readFully(text);
		assertEquals(message, new String(text, StandardCharsets.UTF_8));
	}

	@Test
	public void pullGivesTheBytesAndPushStoresThemOrNothingWhenCutShort() throws Exception {
		// The loop below keeps reading length-prefixed frames until all 70000 bytes are in; the
		// values vary with position, so a misplaced frame fails the comparison.
		byte[] content = new byte[70000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 7);
		File source = new File(root, "data.bin");
		Files.write(source.toPath(), content);
		try (PcClient notices = persistent()) {
			try (PcClient pc = new PcClient()) {
				pc.send(3000, 5, source.getPath());
				assertEquals(12, pc.readInt());
				assertEquals(3000, pc.readInt());
				assertEquals(5, pc.readInt());
				assertEquals(4, pc.readInt());
				java.io.ByteArrayOutputStream pulled = new java.io.ByteArrayOutputStream();
				while (pulled.size() < content.length)
					pulled.write(pc.readBytes(pc.readInt()));
				assertArrayEquals(content, pulled.toByteArray());
			}
			result(notices, 3008, 5, 0, "Pull File OK");

			File pushed = new File(root, "in/pushed.bin");
			try (PcClient pc = new PcClient()) {
				// Push body: session, the content length as a long, the target path, then the
				// bytes.
				pc.send(3009, 6, (long) content.length, pushed.getPath(), content);
				result(notices, 3009, 6, 0, "Push File OK");
			}
			assertArrayEquals(content, Files.readAllBytes(pushed.toPath()));

			File cut = new File(root, "in/cut.bin");
			try (PcClient pc = new PcClient()) {
				// The frame claims 100 content bytes (its length counts 4 for the command plus the
				// header), but only 40 are sent before output ends, so the push reports -1 and
				// leaves no file.
				byte[] head = PcClient.body(7, 100L, cut.getPath());
				pc.out.writeInt(4 + head.length + 100);
				pc.out.writeInt(3009);
				pc.out.write(head);
				pc.out.write(new byte[40]);
				pc.out.flush();
				pc.finishSending();
				result(notices, 3009, 7, -1, "Push File Failed");
			}
			assertFalse(cut.exists());

			File empty = new File(root, "in/empty.txt");
			try (PcClient pc = new PcClient()) {
				// A zero length with no bytes still creates an empty file and reports OK.
				pc.send(3009, 8, 0L, empty.getPath());
				result(notices, 3009, 8, 0, "Push File OK");
			}
			assertEquals(0, empty.length());
			assertTrue(empty.isFile());
		}
	}

	@Test
	public void deleteRemovesAFileAndAFolderAndMoveMovesFilesAndFoldersIntoAFolder() throws Exception {
		File gone = file(root, "gone.txt", "x");
		File folder = new File(root, "old");
		file(folder, "deep/x.txt", "x");
		File one = file(root, "one.txt", "1");
		File two = file(root, "two.txt", "2");
		File target = new File(root, "target");
		target.mkdirs();
		File docs = new File(root, "docs");
		file(docs, "a.txt", "a");
		try (PcClient pc = new PcClient()) {
			pc.send(3006, 0, gone.getPath());
			pc.send(3006, 0, folder.getPath());
			// Move takes 0, a count of 3, the target folder, then the three sources.
			pc.send(3007, 0, 3, target.getPath(), docs.getPath(), one.getPath(), two.getPath());
			// Delete and move send no reply here; the 1000 reply is read before the files are
			// checked.
			pc.send(1000, 9);
			pc.readReply(1000, 9);
		}
		assertFalse(gone.exists());
		assertFalse(folder.exists());
		assertFalse(one.exists());
		assertEquals("1", new String(Files.readAllBytes(new File(target, "one.txt").toPath())));
		assertTrue(new File(target, "two.txt").exists());
		assertTrue(new File(target, "docs/a.txt").exists());

		// a command that prints more than a pipe holds still ends
		Thread command = new Thread(() -> com.caltetor.pcassist.file.FileManager.execCommand("seq 20000"));
		command.start();
		// join waits at most 10 s, and isAlive then shows whether execCommand returned in that
		// time.
		command.join(10000);
		assertFalse(command.isAlive());
	}
}
