/*
 * Serves SMS requests from a connected PC. Each public handler reads a socket ID and its arguments
 * from the input stream, works on the Android SMS content provider (query, insert, mark read,
 * delete, send), then writes a reply packet to the output stream. Replies share one framing of
 * ints: a length, a packet type, the socket ID, then an optional data length, content length and
 * payload, usually followed by Integer.MAX_VALUE as the end marker. Bulk changes are gathered as
 * ContentProviderOperation lists and applied in batches against the "sms" authority. The static
 * phoneType and phoneField are read once at class load and decide whether queries add a SIM
 * column.
 */
package com.caltetor.pcassist.mms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.util.Log;

import com.caltetor.pcassist.common.CommonConfig;
import com.caltetor.pcassist.common.Constants;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.phone.NdTelephonyManager;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class DeviceSmsManager {

	final static String TAG = "SmsManager";

	/**
	 * Read once when the class loads; any nonzero value makes the read handlers use the GEMINI
	 * projection and fill in the SIM column.
	 */
	private static int phoneType = CommonConfig.PHONE_TYPE;
	/**
	 * Name of the SIM column used when phoneType is nonzero; it falls back to an empty string when
	 * CommonConfig.phone is null.
	 */
	private static String phoneField = CommonConfig.phone == null ? "" : CommonConfig.phone.smsMms();

	// 消息读取
	public static void getAllSMS(Context context, DataInputStream in, DataOutputStream out) {
		// Start time, used only for the elapsed-time log line at the end.
		long lastTime = System.currentTimeMillis();
		String[] projection;
		if (phoneType != 0) {
			// The last slot of the shared projection array is overwritten in place with
			// phoneField, so getSmsInfo finds the SIM column under that name.
			projection = Constants.SMS_PROJECTION_GEMINI;
			projection[projection.length - 1] = phoneField;
		} else {
			projection = Constants.SMS_PROJECTION;
		}
		ContentResolver cResolver = context.getContentResolver();
		try {
			// With no selection, every message is sent, newest first, as packet type 100; the
			// socket ID is the first int of the request.
			getSmsInfo(cResolver, in, out, in.readInt(), projection, null, null, 100);
		} catch (IOException e) {
			e.printStackTrace();
		}
		long currentTime = System.currentTimeMillis();
		Log.v(TAG, "message read time=" + (currentTime - lastTime));
	}

	/**
	 * Request layout is the socket ID, a count, then that many int message IDs; the reply is
	 * always the bare type 117 acknowledgement.
	 */
	public static boolean batchDeleteSms(Context context, DataInputStream in, DataOutputStream out) {
		int socketID = 0;
		boolean result = false;
		// Twelve bytes cover the type, socket ID and end marker ints that follow the length.
		int totalSize = 12;
		try {
			socketID = in.readInt();
			int countSms = in.readInt();
			// Returning here still runs the finally block, so a zero count gets the same
			// acknowledgement; if reading the socket ID fails, the reply carries 0.
			if (countSms == 0) {
				// 没有数据需要删除
				return result;
			}
			ArrayList<Integer> idsArrayList = new ArrayList<Integer>();
			for (int i = 0; i < countSms; i++) {
				idsArrayList.add(in.readInt());
			}
			result = batchDelete(context, idsArrayList);
		} catch (Exception e) {
			Log.v(TAG, e.toString());
		} finally {
			try {
				out.writeInt(totalSize); // 写入数据的总长度
				out.writeInt(117); // 数据包类型
				out.writeInt(socketID); // socketID
				out.writeInt(Integer.MAX_VALUE); // 数据包的结束标志
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@SuppressLint("NewApi")
	private static boolean batchDelete(Context context, ArrayList<Integer> ids) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		boolean result = false;
		int number = 0;
		try {
			for (int i = 0; i < ids.size(); i++) {
				int smsId = ids.get(i).intValue();
				Uri deleteUri = ContentUris.withAppendedId(Sms.CONTENT_URI, smsId);
				if (deleteUri != null && deleteUri != Uri.EMPTY) {
					// 	sms 不管是跟那个地址删除都是删除了一条sms表中的记录，所以可以批量删除
					if (!(deleteUri == null || deleteUri == Uri.EMPTY)) {
						ops.add(ContentProviderOperation.newDelete(deleteUri).build());
						number++;
						if (number > 400) {
							try {
								context.getContentResolver().applyBatch("sms", ops);
								number = 0;
								ops.clear();
							} catch (RemoteException e) {
								e.printStackTrace();
							} catch (OperationApplicationException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			Log.v(TAG, e.toString());
		}

		// Applies whatever is left under the 401 threshold, including IDs gathered before an
		// exception stopped the loop.
		if (ops.size() > 0) {
			try {
				context.getContentResolver().applyBatch("sms", ops);
			} catch (Exception e) {
				Log.v(TAG, e.toString());
			}
		}

		return result;
	}

	// 获取短信某条记录的所有信息
	public static void getSmsData(Context context, DataInputStream in, DataOutputStream out) {
		// Request is the socket ID, then a long message ID; the matching row is returned through
		// getSmsInfo as packet type 116, with an empty payload if no row matches.
		String[] projection;
		if (phoneType != 0) {
			projection = Constants.SMS_PROJECTION_GEMINI;
			projection[projection.length - 1] = phoneField;
		} else {
			projection = Constants.SMS_PROJECTION;
		}
		try {
			int socketID = in.readInt();
			long smsID = in.readLong();
			String select = Sms._ID + "=?";
			String[] selectArgs = new String[]{String.valueOf(smsID)};
			ContentResolver cr = context.getContentResolver();
			getSmsInfo(cr, in, out, socketID, projection, select, selectArgs, 116);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 发送信息
	public static void sendSMS(Context context, DataInputStream in, DataOutputStream out) {
		// Request layout is the socket ID, an unused int, the phone number and body as MessagePack
		// strings, then the SIM index. The type 103 acknowledgement is written only after send
		// returns, and is skipped if any read fails.
		try {
			int socketID = in.readInt();
			// The value is read only to keep the stream aligned with the next field.
			in.readInt();
			String phoneNumber = MessagePack.readStringValue(in);
			String body = MessagePack.readStringValue(in);
			int simId = in.readInt();
			send(context, phoneNumber, body, simId);
			int totalSize = 12;
			out.writeInt(totalSize); // 写入数据的总长度
			out.writeInt(103); // 数据包类型
			out.writeInt(socketID); // socketID
			out.writeInt(Integer.MAX_VALUE); // 数据包的结束标志
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts the outgoing message as a provider row stamped with the current time; the returned
	 * Uri ends in the new row ID, which send parses.
	 */
	@SuppressLint("NewApi")
	private static Uri insertSMS2DB(Context context, String phoneNumber, String body, int sim, int type) {
		ContentValues values = new ContentValues();
		values.put(Sms.ADDRESS, phoneNumber);
		values.put(Sms.BODY, body);
		values.put(Sms.TYPE, type);
		values.put(Sms.DATE, Calendar.getInstance().getTime().getTime());
		return SqliteWrapper.insert(context, context.getContentResolver(), Sms.CONTENT_URI, values);
	}

	/**
	 * 发送短信
	 *
	 * @param phoneNumber 目标号码
	 * @param body        短信内容
	 * @param sim         SIM卡索引
	 * @return 写入数据库的短信ID，未写入时为null
	 */
	@SuppressLint("NewApi")
	public static String send(final Context context, String phoneNumber, String body, int sim) {

		PendingIntent sentPI = null;
		PendingIntent deliveredPI = null;
		String id = null;
		// Only when the phone layer reports that sent messages must be stored does this record the
		// row and register the result receivers; otherwise both PendingIntents stay null and null
		// is returned.
		if (NdTelephonyManager.getInstance().Phone().isSmsInsertDB()) {
			final Uri newInsert = insertSMS2DB(context, phoneNumber, body, sim, Sms.MESSAGE_TYPE_SENT);
			id = newInsert == null ? null : String.valueOf(ContentUris.parseId(newInsert));
			// The current-time suffix gives each send its own actions, so a receiver only hears
			// the broadcasts for its own message.
			final String SENT = "SMS_SENT" + System.currentTimeMillis();
			final String DELIVERED = "SMS_DELIVERED" + System.currentTimeMillis();
			sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			sentIntents.add(sentPI);
			deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);
			ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
			deliveredIntents.add(deliveredPI);

			// Fires once for the send result. It stores 2 (sent) on success, 5 (failed) for the
			// listed errors and null for any other code in the row's type column, then unregisters
			// itself.
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context receiverContext, Intent intent) {
					String type = null;
					switch (getResultCode()) {

						case Activity.RESULT_OK:
							type = "2";
							break;
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							type = "5";
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:
							type = "5";
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:
							type = "5";
							break;
						case SmsManager.RESULT_ERROR_NO_SERVICE:
							type = "5";
							break;
						case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
							type = "5";
							break;
					}
					ContentValues updateValue = new ContentValues();
					updateValue.put(Sms.TYPE, type);
					if (newInsert != null)
						context.getContentResolver().update(newInsert, updateValue, null, null);
					try {
						context.unregisterReceiver(this);
					} catch (Exception e) {
						Log.v(TAG, e.toString());
					}
				}
			}, new IntentFilter(SENT));

			// Fires once for the delivery report, stores "-1" or "128" in the row's status column,
			// then unregisters itself.
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context receiverContext, Intent intent) {
					String status = null;
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							status = "-1";
							break;
						case Activity.RESULT_CANCELED:
							status = "128";
							break;
						case SmsManager.STATUS_ON_ICC_READ:
							status = "-1";
							break;
						case SmsManager.STATUS_ON_ICC_UNREAD:
							status = "-1";
							break;
						case SmsManager.STATUS_ON_ICC_SENT:
							status = "-1";
							break;
						case SmsManager.STATUS_ON_ICC_UNSENT:
							status = "128";
							break;
					}
					ContentValues updateValue = new ContentValues();
					updateValue.put(Sms.STATUS, status);
					if (newInsert != null)
						context.getContentResolver().update(newInsert, updateValue, null, null);
					context.unregisterReceiver(this);
				}
			}, new IntentFilter(DELIVERED));

		}
		try {
			// Errors from the radio layer are only logged; the ID of any inserted row is still
			// returned.
			NdTelephonyManager.getInstance().sendMessage(sim, phoneNumber, body, context, sentPI, deliveredPI);
		} catch (Exception e) {
			Log.v(TAG, e.toString());
		}

		return id;
	}

	// 删除短信
	public static void deleteSms(Context context, DataInputStream in, DataOutputStream out) {
		// Request is the socket ID, then a long message ID; the deletion is left to DeviceSms and
		// a bare type 109 acknowledgement follows.
		try {
			int socketID = in.readInt();
			long id = in.readLong();
			DeviceSms.delete(context, id);
			int totalSize = 12;
			out.writeInt(totalSize); // 写入数据的总长度
			out.writeInt(109); // 数据包类型
			out.writeInt(socketID); // socketID
			out.writeInt(Integer.MAX_VALUE); // 数据包的结束标志
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 短信标记为已读
	@SuppressLint("NewApi")
	public static void markerRead(Context context, DataInputStream in, DataOutputStream out) {
		// Request is the socket ID, then an int message ID. The reply echoes that ID as its
		// payload in packet type 104, and any exception drops the reply.
		try {
			int socketID = in.readInt();
			int smsID = in.readInt();
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues(1);
			values.put("read", 1);
			resolver.update(Sms.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(smsID)});
			// 返回的数据包
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
			bufferStream.write(MessagePack.intToByteArray(smsID));
			int totalSize = 12 + bufferStream.size();
			out.writeInt(totalSize); // 写入数据的总长度
			out.writeInt(104); // 数据包类型
			out.writeInt(socketID); // socketID
			out.writeInt(bufferStream.size() + 4); // 数据长度
			out.writeInt(bufferStream.size()); // 数据包内容的长度
			out.write(bufferStream.toByteArray()); // 数据包内容
			out.writeInt(Integer.MAX_VALUE); // 数据包的结束标志
		} catch (Exception e) {
		}
	}

	// 删除会话
	@SuppressLint({"InlinedApi", "NewApi"})
	public static void deleteThread(Context context, DataInputStream in, DataOutputStream out) {
		// Declared outside the try so the type 105 reply can still be written after a failed read
		// or batch.
		int socketID = 0;
		try {
			socketID = in.readInt();
			int size = in.readInt();
			ContentResolver resolver = context.getContentResolver();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// One delete per thread ID, matching every message whose thread_id equals it; all of
			// them are applied in a single batch.
			for (int i = 0; i < size; i++) {
				int threadID = in.readInt();
				ops.add(ContentProviderOperation.newDelete(Sms.CONTENT_URI).withSelection(Sms.THREAD_ID + "=?", new String[]{String.valueOf(threadID)}).build());
			}
			resolver.applyBatch("sms", ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int totalSize = 12;
		try {
			out.writeInt(totalSize); // 写入数据的总长度
			out.writeInt(105); // 数据包类型
			out.writeInt(socketID); // socketID
			out.writeInt(Integer.MAX_VALUE); // 数据包的结束标志
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 输出消息的头部和内容
	 */
	private static void writeHeadPack(DataOutputStream output, int type, int socketId, ByteArrayOutputStream bufferStream) {
		// Twelve added to the payload size gives the total length field, so a 100-byte payload
		// produces a header of 112, type, socket ID, 104, 100. No end marker is written here, so
		// getSmsInfo can send more chunks after it.
		int lineSize = bufferStream.size() + 12;
		try {
			output.writeInt(lineSize); // 写入数据的总长度
			output.writeInt(type); // 数据包类型
			output.writeInt(socketId); // socketID
			output.writeInt(bufferStream.size() + 4); // 数据长度
			output.writeInt(bufferStream.size()); // 数据包内容的长度
			output.write(bufferStream.toByteArray()); // 数据包内容
		} catch (Exception exception) {
		}
	}

	// 清空短信
	@SuppressLint("NewApi")
	private static void resetTable(Context context) {

		// Deletes every row in the SMS table by collecting its IDs and applying deletes in chunks
		// of 301, then the remainder; a failed chunk keeps its operations for the next attempt.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		ContentResolver cResolver = context.getContentResolver();
		Cursor cursor = cResolver.query(Sms.CONTENT_URI, new String[]{"_id"}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idColindex = cursor.getColumnIndex("_id");
				do {
					String url = "content://sms/" + cursor.getInt(idColindex);
					Uri deleteUri = Uri.parse(url);
					if (!(deleteUri == null || deleteUri == Uri.EMPTY)) {
						operations.add(ContentProviderOperation.newDelete(deleteUri).build());
					}
					if (operations.size() > 300) {
						try {
							cResolver.applyBatch("sms", operations);
							operations.clear();
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (OperationApplicationException e) {
							e.printStackTrace();
						}
					}
				} while (cursor.moveToNext());
				if (operations.size() > 0) {
					try {
						cResolver.applyBatch("sms", operations);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 从PC恢复短信到手机
	@SuppressLint("NewApi")
	public static void RestoreSms(Context context, DataInputStream in, DataOutputStream out, int commandType) {
		// After the socket ID and clear flag, the stream holds repeated tagged fields: 0 is a long
		// date, 1 an address string, 2 read, 3 body, 4 type and 5 status ints. The tag 65535
		// closes one message and Integer.MAX_VALUE closes the stream.
		boolean isEnd = false;
		ContentResolver cResolver = context.getContentResolver();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Sms.CONTENT_URI);
		try {
			int socketID = in.readInt(); // 客户端连接的socketID
			int isClearAll = in.readInt(); // 是否清除全部短信
			if (isClearAll == 1) // 要清除全部的短信
			{
				resetTable(context);
			}
			int smsCount = 0;
			while (!isEnd) {
				// 读取数据
				int fieldID = in.readInt();
				// An unknown field ID matches no case, so nothing more is read and the next int is
				// taken as a field ID.
				switch (fieldID) {
					case 1: // address 短信地址
						String address = MessagePack.readStringValue(in);
						builder.withValue(Sms.ADDRESS, address);
						continue;
					case 3: // body 短信内容
						String body = MessagePack.readStringValue(in);
						builder.withValue(Sms.BODY, body);
						continue;
					case 0: // date 短信日期
						long date = in.readLong();
						builder.withValue(Sms.DATE, date);
						continue;
					case 2: // read 短信的阅读状态
						int read = in.readInt();
						builder.withValue(Sms.READ, read);
						continue;
					case 5: // status 短信的状态
						int status = in.readInt();
						builder.withValue(Sms.STATUS, status);
						continue;
					case 4: // type 短信的类型
						int smsType = in.readInt();
						builder.withValue(Sms.TYPE, smsType);
						continue;
					case 65535:
						operations.add(builder.build());
						// A batch is applied once 20 messages are queued, and progress is sent
						// before smsCount is incremented. The notification after the 20th message
						// therefore reports 19, and the one after the 40th reports 39.
						if (operations.size() > 19) {
							try {
								cResolver.applyBatch("sms", operations);
							} catch (RemoteException e) {
								e.printStackTrace();
							} catch (OperationApplicationException e) {
								e.printStackTrace();
							} catch (Exception e) {
								Log.v(TAG, e.toString());
							}
							operations.clear();
							if (!PcPersistentConnect.getInstance().isClosed()) {
								PcPersistentConnect.getInstance().sendNotify(commandType, smsCount, 0);
							}
						}
						smsCount++;
						// A fresh builder, so the next message does not inherit these field
						// values.
						builder = ContentProviderOperation.newInsert(Sms.CONTENT_URI);
						continue;
					case Integer.MAX_VALUE:
						// Messages still queued below the 20-message threshold are written here;
						// if the stream fails before this marker, they are never applied.
						if (operations.size() > 0) {
							try {
								cResolver.applyBatch("sms", operations);
							} catch (RemoteException e) {
								e.printStackTrace();
							} catch (OperationApplicationException e) {
								e.printStackTrace();
							}
						}
						int totalSize = 12;
						out.writeInt(totalSize); // 写入数据的总长度
						out.writeInt(115); // 数据包类型
						out.writeInt(socketID); // socketID
						out.writeInt(4); // 数据长度
						out.writeInt(0); // 数据包内容的长度
						out.writeInt(Integer.MAX_VALUE); // 数据包的结束标志
						out.flush();
						if (!PcPersistentConnect.getInstance().isClosed()) {
							// Integer.MAX_VALUE as the count tells the PC side that the restore
							// finished.
							PcPersistentConnect.getInstance().sendNotify(commandType, Integer.MAX_VALUE, 0);
						}
						isEnd = true;
						continue;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// PC插入短信到手机
	@SuppressLint("NewApi")
	public static void insertSmsToDB(Context context, DataInputStream in, DataOutputStream out) {
		// Unlike RestoreSms, each message is inserted on its own at its 65535 marker, and the
		// field values are not reset between messages, so a message missing a field reuses the
		// previous one's value. Integer.MAX_VALUE ends the stream with a type 107 reply.
		boolean isEnd = false;
		try {
			ContentResolver cResolver = context.getContentResolver();
			int socketID = in.readInt(); // 客户端连接的socketID
			String address = null; // 短信地址
			String body = null; // 短信内容
			long date = 0; // 短信日期
			int read = 0; // 短信是否已读
			while (!isEnd) {
				// 读取数据
				int fieldID = in.readInt();
				switch (fieldID) {
					case 1: // address 短信地址
						address = MessagePack.readStringValue(in);
						continue;
					case 3: // body 短信内容
						body = MessagePack.readStringValue(in);
						continue;
					case 0: // date 短信日期
						date = in.readLong();
						continue;
					case 2: // read 短信是否已读
						read = in.readInt();
						continue;
					case 65535:
						// The subject is empty, read is true only for the value 1, and no delivery
						// report is requested.
						Sms.addMessageToUri(cResolver, Sms.CONTENT_URI, address, body, "", date, read == 1, false);
						continue;
					case Integer.MAX_VALUE:
						int totalSize = 12;
						out.writeInt(totalSize); // 写入数据的总长度
						out.writeInt(107); // 数据包类型
						out.writeInt(socketID); // socketID
						out.writeInt(4); // 数据长度
						out.writeInt(0); // 数据包内容的长度
						out.writeInt(Integer.MAX_VALUE); // 数据包的结束标志
						out.flush();
						isEnd = true;
						continue;
				}
			}
		} catch (Exception e) {
			Log.v(TAG, e.toString());
		}
	}

	// 手机要数据按照数据包格式传递给PC的函数
	@SuppressLint("NewApi")
	public static void getSmsInfo(ContentResolver cr, DataInputStream inputStream, DataOutputStream outputStream, int socketId,
								  String[] projection, String select, String[] selectArgs, int commandType) {
		// Sorted newest first; the initial buffer capacity is 128 bytes per row, capped at
		// MAX_PACK.
		Cursor c = cr.query(Sms.CONTENT_URI, projection, select, selectArgs, "date Desc");
		int bestBufferSize = c.getCount() * 128;
		if (bestBufferSize > MAX_PACK)
			bestBufferSize = MAX_PACK;
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(bestBufferSize);
		try {
			int colIndexId = c.getColumnIndex(Sms._ID);
			int colIndexAddress = c.getColumnIndex(Sms.ADDRESS);
			int colIndexDate = c.getColumnIndex(Sms.DATE);
			int colIndexRead = c.getColumnIndex(Sms.READ);
			int colIndexStatus = c.getColumnIndex(Sms.STATUS);
			int colIndexType = c.getColumnIndex(Sms.TYPE);
			int colIndexBody = c.getColumnIndex(Sms.BODY);
			int colIndexPersonID = c.getColumnIndex(Sms.PERSON);
			int colIndexThreadID = c.getColumnIndex(Sms.THREAD_ID);
			int colCardID = 0;
			if (phoneType != 0) {
				colCardID = c.getColumnIndex(phoneField);
			}
			if (c != null && c.moveToFirst()) {
				boolean isSendHeader = false;
				do {
					int simCardId = 0;
					if (phoneType != 0) {
						simCardId = c.getInt(colCardID);
					}

					// One text record per row, with fields joined by the separator in this order:
					// ID, address, date, read, status, type, person, thread ID, body, SIM ID. The
					// SIM ID is 0 without a SIM column.
					final String subString = new StringBuilder(String.valueOf(c.getLong(colIndexId))).append(textDataSeparator)
							.append(c.getString(colIndexAddress)).append(textDataSeparator).append(c.getLong(colIndexDate))
							.append(textDataSeparator).append(c.getInt(colIndexRead)).append(textDataSeparator)
							.append(c.getInt(colIndexStatus)).append(textDataSeparator).append(c.getInt(colIndexType))
							.append(textDataSeparator).append(c.getInt(colIndexPersonID)).append(textDataSeparator)
							.append(c.getInt(colIndexThreadID)).append(textDataSeparator).append(c.getString(colIndexBody))
							.append(textDataSeparator).append(simCardId).toString();

					MessagePack.writeFieldValue(bufferStream, 0, subString);
					// Once the buffer passes MAX_PACK it is sent. The first chunk carries the
					// header, and later chunks carry only an int length prefix. A first chunk of
					// 32900 bytes gives header lengths of 32912 and 32904, so those lengths
					// describe that chunk alone.
					if (bufferStream.size() > MAX_PACK) {
						bufferStream.flush();

						if (!isSendHeader) {
							isSendHeader = true;
							writeHeadPack(outputStream, commandType, socketId, bufferStream);
						} else {
							outputStream.writeInt(bufferStream.size());
							outputStream.write(bufferStream.toByteArray());
						}
						bufferStream.reset();
					}
				} while (c.moveToNext());
				// Sends the remainder the same way; rows totalling under MAX_PACK go out as one
				// headed chunk.
				if (!isSendHeader) {
					writeHeadPack(outputStream, commandType, socketId, bufferStream);
				} else {
					outputStream.writeInt(bufferStream.size());
					outputStream.write(bufferStream.toByteArray());
				}
			} else {
				// A query with no rows still produces a header with a zero-length payload.
				writeHeadPack(outputStream, commandType, socketId, bufferStream);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The cursor is closed here even when writing fails partway.
				if (c != null) {
					c.close();
				}
				bufferStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Separator placed between the fields of each record in getSmsInfo.
	 */
	private static final String textDataSeparator = Constants.FieldSplit;
	/**
	 * Byte threshold for sending a chunk in getSmsInfo; it also caps the initial buffer size.
	 */
	private static final int MAX_PACK = 32768;
}
