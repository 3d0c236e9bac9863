/*
 * Runs a TCP server on port 51670 inside one handler thread. startServer starts the thread and
 * queues a start message, which opens the server socket, and an accept message, whose loop blocks
 * that thread and hands each accepted client to a SessionTask on a 20-thread pool. Failed socket
 * creation is retried through delayed messages. A stop message closes the socket and quits the
 * looper. The singleton keeps the first Context it was given.
 */
package com.caltetor.pcassist.thread;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Intro:Socket服务端监听程序
 * 服务器监听线程，用Service启动，任务是：
 * 1、监听接入socket请求，生成新的Socket
 * 2、每个新的socket交给线程池中的一个SessionTask处理
 * 
 * */

public class ServerHandlerThread extends HandlerThread {
	
	public static final String TAG = ServerHandlerThread.class.getSimpleName();
	
	protected static final int MSG_ID_START_SERVER = 1;

	protected static final int MSG_ID_ACCEPT_CLIENT = 3;

	protected static final int MSG_ID_STOP_SERVER = 4;

	/**
	 * Delay in milliseconds before retrying socket creation or accepting.
	 */
	public static final int START_SERVER_TIMEOUT = 5000;

	ServerSocket mServerSocket;

	private ExecutorService mExecutor;

	Context mContext;

	private DefaultHandler mDefaultHandler;
	
	private static ServerHandlerThread sInstance = null;

	private ServerHandlerThread(Context context) {
		super(TAG);
		mContext = context;
	}

	/**
	 * 获取单例
	 */
	public static ServerHandlerThread getInstance(Context context) {
		// The class lock stops two callers from making two instances, and later calls ignore their
		// context.
		synchronized (ServerHandlerThread.class) {
			if (sInstance == null) {
				sInstance = new ServerHandlerThread(context);
			}
		}
		return sInstance;
	}
	
	/**
	 * Returns null until the Context overload has run once.
	 */
	public static ServerHandlerThread getInstance() {
		return sInstance;
	}

	public void startServer() {
		if (!isAlive()) {
			// getLooper blocks until the new thread has its looper, so the handler can be built
			// right after start.
			start();
			mDefaultHandler = new DefaultHandler(getLooper());
		}

		mDefaultHandler.sendEmptyMessageDelayed(MSG_ID_START_SERVER, 0);
		
		// Queued after the start message, so the socket normally exists when the accept case runs.
		// If it does not, that case reschedules itself.
		mDefaultHandler.sendEmptyMessage(MSG_ID_ACCEPT_CLIENT);
	}

	public void stopServer() {
		tryStopServer();
		// the accept loop holds the handler thread: closing the socket ends it, so the stop is handled
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				Log.v(TAG, e.toString());
			}
		}
	}

	private void tryStartServer() {
		// Skips when the socket exists or a retry is already pending, so repeated failures never
		// queue duplicate start messages.
		if (mServerSocket == null && !mDefaultHandler.hasMessages(MSG_ID_START_SERVER)) {
			mDefaultHandler.sendEmptyMessageDelayed(MSG_ID_START_SERVER, START_SERVER_TIMEOUT);
		}
	}

	private void tryStopServer() {
		if (!mDefaultHandler.hasMessages(MSG_ID_STOP_SERVER)) {
			mDefaultHandler.sendEmptyMessage(MSG_ID_STOP_SERVER);
		}
	}

	class DefaultHandler extends Handler {
		public DefaultHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_START_SERVER: { // 初始化Socket
				if (mServerSocket == null) {
					try {
						// If binding fails, e.g. with the port in use, mServerSocket stays null
						// and tryStartServer queues another attempt in 5000 ms.
						mServerSocket = new ServerSocket(51670);
						mServerSocket.setReuseAddress(true);
					} catch (IOException e) {
						Log.v(TAG, e.toString());
					}

					tryStartServer();
				}
			}
				break;

			case MSG_ID_ACCEPT_CLIENT: { // 接受socket请求
				if (mServerSocket == null) {
					tryStartServer();
					// 发送处理客户端请求消息
					if (!hasMessages(MSG_ID_ACCEPT_CLIENT)) {
						sendEmptyMessageDelayed(MSG_ID_ACCEPT_CLIENT, START_SERVER_TIMEOUT);
					}
					break;
				}

				try {
					// This loop occupies the handler thread, and other messages wait until accept
					// throws, e.g. once the socket is closed.
					while (isAlive()) {
						Socket client = mServerSocket.accept();
						if (client != null) {
							// 初始化socket会话对象，准备数据
							SessionTask socketThread = new SessionTask(mContext, client);

							// 创建任务运行
							createThreadPool();
							mExecutor.execute(socketThread);
						}
					}
				} catch (Exception e) {
					Log.v(TAG, e.toString());
				}
				// Requeued after any exception so accepting resumes. A stop message queued earlier
				// runs first and quits the looper.
				sendEmptyMessage(MSG_ID_ACCEPT_CLIENT);
			}
				break;

			case MSG_ID_STOP_SERVER: {
				if (mServerSocket != null) {
					try {
						mServerSocket.close();
					} catch (IOException e) {
						Log.v(TAG, e.toString());
					}
				}

				// quit discards pending messages, including a requeued accept.
				if (quit()) {
					Log.v(TAG, "Socket Quit");
				}
			}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		} // handleMessage
	} // DefaultHandler

	ExecutorService createThreadPool() {
		if (mExecutor == null) {
			// Created for the first client and reused afterwards. newScheduledThreadPool(20) keeps
			// 20 core threads.
			mExecutor = Executors.newScheduledThreadPool(20);
		}
		return mExecutor;
	}
	
}
