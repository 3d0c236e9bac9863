package com.caltetor.pcassist.thread;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Serves one PC connection: reads its requests and answers each.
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

	@Override
	public void run() {
	}
}
