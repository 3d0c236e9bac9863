package com.caltetor.pcassist;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The PC side of the wire protocol, for tests: writes requests to port 51670 and reads the replies
 * and notifications, big-endian.
 */
public class PcClient implements Closeable {
	final Socket socket;
	final DataInputStream in;
	final DataOutputStream out;
	/** The line size of the last reply read. */
	int lineSize;

	public PcClient() throws IOException {
		socket = new Socket("127.0.0.1", TestSupport.TCP_PORT);
		socket.setSoTimeout(15000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	/** The fields of a request: Integer, Long, String (int length and UTF-8) or raw byte[]. */
	public static byte[] body(Object... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bytes);
		for (Object field : fields) {
			if (field instanceof Integer)
				body.writeInt((Integer) field);
			else if (field instanceof Long)
				body.writeLong((Long) field);
			else if (field instanceof String) {
				byte[] text = ((String) field).getBytes(StandardCharsets.UTF_8);
				body.writeInt(text.length);
				body.write(text);
			} else
				body.write((byte[]) field);
		}
		return bytes.toByteArray();
	}

	/** int length, int command, then the fields. */
	public void send(int command, Object... fields) throws IOException {
		byte[] body = body(fields);
		out.writeInt(4 + body.length);
		out.writeInt(command);
		out.write(body);
		out.flush();
	}

	/** True once a reply has begun to arrive. */
	public boolean hasReply() {
		try {
			return in.available() > 0;
		} catch (IOException e) {
			return true;
		}
	}

	/** The PC has sent all it will: the phone reads the end and closes the session. */
	public void finishSending() throws IOException {
		socket.shutdownOutput();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public byte[] readBytes(int n) throws IOException {
		byte[] bytes = new byte[n];
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * The common reply: line size (12+n or 16+n, as the handler counts it), command, session,
	 * int 4+n, int n, then n payload bytes, which this returns after checking the header.
	 */
	public byte[] readReply(int command, int session) throws IOException {
		lineSize = in.readInt();
		check(command, in.readInt(), "command");
		check(session, in.readInt(), "session");
		int n = in.readInt() - 4;
		check(n, in.readInt(), "payload length");
		return readBytes(n);
	}

	/** A notification on the persistent connection: int 8+n, command, int n, n bytes. */
	public Notice readNotice() throws IOException {
		int lineSize = in.readInt();
		int command = in.readInt();
		int n = in.readInt();
		if (n < 0)
			return new Notice(command, new byte[0]);
		check(8 + n, lineSize, "line size");
		return new Notice(command, readBytes(n));
	}

	/** Two hellos pass with no notice of this command. */
	public void expectNoNotice(int command) throws IOException {
		for (int hellos = 0; hellos < 2;) {
			Notice notice = readNotice();
			if (notice.command == command)
				throw new AssertionError("notice " + command);
			if (notice.command == 2)
				hellos++;
		}
	}

	/** The next notice of this command, passing over others (the hellos). */
	public Notice readNotice(int command) throws IOException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Notice notice = readNotice();
			if (notice.command == command)
				return notice;
		}
		throw new AssertionError("no notice " + command);
	}

	/**
	 * The fields of a payload, each int id then its value; types names each id's value: 'i' int,
	 * 'l' long, 's' int length and UTF-8 text (or bytes).
	 */
	public static java.util.Map<Integer, Object> fields(byte[] payload, String types, int... ids) throws IOException {
		java.util.List<java.util.Map<Integer, Object>> all = records(payload, types, ids);
		return all.get(0);
	}

	/** Like fields, for payloads whose records each end with the field 0xFFFF (value 0xFFFF). */
	public static java.util.List<java.util.Map<Integer, Object>> records(byte[] payload, String types, int... ids) throws IOException {
		java.util.List<java.util.Map<Integer, Object>> records = new java.util.ArrayList<java.util.Map<Integer, Object>>();
		java.util.Map<Integer, Object> record = new java.util.LinkedHashMap<Integer, Object>();
		DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(payload));
		while (data.available() > 0) {
			int id = data.readInt();
			if (id == 0xFFFF) {
				data.readInt();
				records.add(record);
				record = new java.util.LinkedHashMap<Integer, Object>();
				continue;
			}
			int index = -1;
			for (int i = 0; i < ids.length; i++)
				if (ids[i] == id)
					index = i;
			if (index < 0)
				throw new AssertionError("unexpected field " + id);
			switch (types.charAt(index)) {
			case 'i': record.put(id, data.readInt()); break;
			case 'l': record.put(id, data.readLong()); break;
			default:
				byte[] text = new byte[data.readInt()];
				data.readFully(text);
				record.put(id, new String(text, StandardCharsets.UTF_8));
			}
		}
		if (!record.isEmpty() || records.isEmpty())
			records.add(record);
		return records;
	}

	/** A payload of text fields (int id, int length, UTF-8), as "id:text" in order. */
	public static java.util.List<String> textFields(byte[] payload) throws IOException {
		java.util.List<String> records = new java.util.ArrayList<String>();
		DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(payload));
		while (data.available() > 0) {
			int id = data.readInt();
			byte[] text = new byte[data.readInt()];
			data.readFully(text);
			records.add(id + ":" + new String(text, StandardCharsets.UTF_8));
		}
		return records;
	}

	static void check(int expected, int actual, String what) {
		if (expected != actual)
			throw new AssertionError(what + ": expected " + expected + " but was " + actual);
	}

	public static class Notice {
		public final int command;
		public final DataInputStream body;
		public final byte[] bytes;

		Notice(int command, byte[] bytes) {
			this.command = command;
			this.bytes = bytes;
			this.body = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
