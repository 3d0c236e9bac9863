package com.caltetor.pcassist.thread;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.common.AppManager;
import com.caltetor.pcassist.common.StorageStatus;
import com.caltetor.pcassist.common.WallPaper;
import com.caltetor.pcassist.contacts.ContactManager;
import com.caltetor.pcassist.contentObserver.SmsContent;
import com.caltetor.pcassist.file.FileManager;
import com.caltetor.pcassist.file.ImageManager;
import com.caltetor.pcassist.mms.DeviceSmsManager;
import com.caltetor.pcassist.networkUtil.ConnectType;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.networkUtil.WiFiConnectManager;
import com.caltetor.pcassist.notification.NotificationHelper;
import com.caltetor.pcassist.objects.Device;
import com.caltetor.pcassist.service.ServerService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Serves one PC connection: reads its requests one after another until the PC closes the socket,
 * hands each to the handler of its command and flushes the reply. A request is int length (the
 * bytes after it), int command, then the handler's own fields, led by the session id that the
 * reply echoes. Command 1 turns the socket into the persistent connection and ends the reading.
 */
public class SessionTask implements Runnable {
	public static final String TAG = SessionTask.class.getSimpleName();

	/**
	 * Protocol version sent in the hello.
	 */
	public static int ver = 1;

	private Context mContext;
	private Socket mSocket;

	public SessionTask(Context context, Socket socket) {
		mContext = context;
		mSocket = socket;
	}

	/**
	 * The header of a reply: int 12+size, int command, int session, int 4+size.
	 */
	public static void writeHeadInfo(DataOutputStream out, int commandType, int socketId, int size)
			throws IOException {
		out.writeInt(12 + size);
		out.writeInt(commandType);
		out.writeInt(socketId);
		out.writeInt(4 + size);
	}

	/**
	 * The rest of one request: a handler reads no further than its request's end.
	 */
	private static class RequestStream extends FilterInputStream {
		private long remaining;

		RequestStream(InputStream in, long length) {
			super(in);
			remaining = length;
		}

		@Override
		public int read() throws IOException {
			if (remaining <= 0)
				return -1;
			int b = in.read();
			if (b >= 0)
				remaining--;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (remaining <= 0)
				return -1;
			int n = in.read(b, off, (int) Math.min(len, remaining));
			if (n > 0)
				remaining -= n;
			return n;
		}

		@Override
		public int available() throws IOException {
			return (int) Math.min(in.available(), remaining);
		}

		/** Skips what the handler left unread; false when the PC closed the socket first. */
		boolean skipRest() throws IOException {
			while (remaining > 0) {
				long n = in.skip(remaining);
				if (n <= 0) {
					if (in.read() < 0)
						return false;
					n = 1;
				}
				remaining -= n;
			}
			return true;
		}
	}

	@Override
	public void run() {
		boolean keepOpen = false;
		try {
			InputStream socketIn = new BufferedInputStream(mSocket.getInputStream());
			DataInputStream head = new DataInputStream(socketIn);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
			while (true) {
				int length;
				try {
					length = head.readInt();
				} catch (EOFException e) {
					break;
				}
				int command = head.readInt();
				RequestStream request = new RequestStream(socketIn, length - 4);
				if (command == 1) {
					openPersistentConnection(new DataInputStream(request));
					keepOpen = true;
					return;
				}
				dispatch(command, new DataInputStream(request), out);
				out.flush();
				if (!request.skipRest())
					break;
			}
		} catch (IOException e) {
			Log.v(TAG, e.toString());
		} finally {
			if (!keepOpen) {
				try {
					mSocket.close();
				} catch (IOException e) {
					Log.v(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * Command 1: the socket becomes the one that notifications go out on, and the phone shows
	 * that the PC is connected.
	 */
	private void openPersistentConnection(DataInputStream in) throws IOException {
		in.readInt();
		PcPersistentConnect connect = PcPersistentConnect.getInstance();
		connect.setPermanentSocket(mSocket);
		boolean wifi = WiFiConnectManager.getInstance().isConnected();
		connect.setConnectType(wifi ? ConnectType.WIFI : ConnectType.USB);
		Handler ui = MainActivity.handler;
		if (ui != null)
			ui.sendEmptyMessage(wifi ? MainActivity.HDL_WIFI_CONNECTED : MainActivity.HDL_USB_CONNECTED);
		Handler service = ServerService.getHandler();
		if (service != null)
			service.sendEmptyMessage(ServerService.monitorBattery);
		NotificationHelper.sendNotification(mContext);
	}

	/**
	 * The PC's own SMS changes are not reported back to it: watching is off while they are made,
	 * and the snapshot is taken again after.
	 */
	private void changeSmsUnwatched(int command, DataInputStream in, DataOutputStream out) {
		SmsContent watcher = SmsContent.getInstance();
		if (watcher != null)
			watcher.setIsWatch(false);
		try {
			if (command == 107)
				DeviceSmsManager.insertSmsToDB(mContext, in, out);
			else
				DeviceSmsManager.RestoreSms(mContext, in, out, command);
		} finally {
			if (watcher != null) {
				watcher.setupLastVersion();
				watcher.setIsWatch(true);
			}
		}
	}

	private void dispatch(int command, DataInputStream in, DataOutputStream out) {
		Context ctx = mContext;
		try {
			switch (command) {
			case 3: ContactManager.writeAllContacts(ctx, in, out); break;
			case 4: ContactManager.getContactInfo(ctx, in, out); break;
			case 5: ContactManager.sendGroups(ctx, in, out); break;
			case 6: ContactManager.batchDeleteContacts(ctx, in, out); break;
			case 7: ContactManager.parseGroupTableInfo(ctx, in, out); break;
			case 13: ContactManager.saveContact(ctx, in, out); break;
			case 17: ContactManager.getContactPhoto(ctx, in, out); break;
			case 400: ContactManager.restoreContact(ctx, in, out); break;
			case 100: DeviceSmsManager.getAllSMS(ctx, in, out); break;
			case 103: DeviceSmsManager.sendSMS(ctx, in, out); break;
			case 104: DeviceSmsManager.markerRead(ctx, in, out); break;
			case 105: DeviceSmsManager.deleteThread(ctx, in, out); break;
			case 107:
			case 115:
				changeSmsUnwatched(command, in, out);
				break;
			case 109: DeviceSmsManager.deleteSms(ctx, in, out); break;
			case 116: DeviceSmsManager.getSmsData(ctx, in, out); break;
			case 117: DeviceSmsManager.batchDeleteSms(ctx, in, out); break;
			case 301: new WallPaper().changed(ctx, in, out); break;
			case 1000: Device.getInfo(ctx, in, out); break;
			case 1001: StorageStatus.getInfo(ctx, in, out); break;
			case 1007: AppManager.getInstance().movePackageByName(ctx, in, out); break;
			case 2000: AppManager.getInstance().getAppsInfo(ctx, in, out); break;
			case 2002: AppManager.getInstance().getAppInfo(ctx, in, out); break;
			case 2005:
				in.readInt();
				AppManager.getInstance().deleteAppCache();
				break;
			case 2101: ImageManager.getAllThumbnailsInfo(ctx, in, out); break;
			case 2102: ImageManager.getAllImagesInfo(ctx, in, out); break;
			case 2103: ImageManager.getThumbnailDetail(ctx, in, out); break;
			case 2105: ImageManager.startScanService(ctx, in, out); break;
			case 2106: ImageManager.getImageDetail(ctx, in, out); break;
			case 2107: ImageManager.getImageFiles(in, out); break;
			case 3000: FileManager.pullFile(in, out); break;
			case 3006: FileManager.deleteFile(in, out); break;
			case 3007: FileManager.moveFile(in, out); break;
			case 3009: FileManager.pushFile(in, out); break;
			case 3010: FileManager.listFile(in, out); break;
			case 3001: ImageManager.pullThumbnilFile(in, out); break;
			case 3002: ImageManager.deleteFile(in, out); break;
			case 3003: ImageManager.pullFile(in, out); break;
			case 3005: ImageManager.moveFile(in, out); break;
			default:
				Log.v(TAG, "unknown command " + command);
				break;
			}
		} catch (Exception e) {
			Log.v(TAG, "command " + command + ": " + e.toString());
		}
	}
}
