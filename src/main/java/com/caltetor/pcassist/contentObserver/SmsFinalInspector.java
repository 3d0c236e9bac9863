/*
 * Holds recently changed messages and, once five seconds pass with no accepted change, re-reads
 * them from the provider. An Update notice goes out for each row whose read, status or type
 * differs from the held copy. Each accepted addWork cancels the pending task and schedules a new
 * one, so a burst of changes yields one check. Entries are removed only by addWork, and the check
 * does not clear checkList.
 */
package com.caltetor.pcassist.contentObserver;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.util.Log;

import com.caltetor.pcassist.contacts.DataStateType;
import com.caltetor.pcassist.main.GlobalApplication;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 无论短信的新增、更改、删除都会触发一次系统的onChange方法，
 * 但对于更改的短信，是否之前是未读，更新为已读的状态可能修改两次，
 * 也就是触发两次onChange，但是我们可以确定的是第二次修改是最终状态，
 * 即已读。所以我们需要记录短信列表中一段时间发生变化的短信id，
 * 延迟获取短信信息并发送最终状态给到pc端。
 * （注意：Inspector不是观察者本身，只是做最终状态判断的角色）
 */
public class SmsFinalInspector {
	/**
	 * A synchronized map, so iterating it still needs a lock on the map itself, as done in run.
	 */
	private static Map<Long, SmsObserverInfo> checkList = java.util.Collections.synchronizedMap(new HashMap<Long, SmsObserverInfo>());
	/**
	 * Created on the first accepted work, then reused for every later task.
	 */
	private static Timer startWorkTimer = null;
	private static String TAG = "SmsFinalInspector";

	/**
	 * The holder class builds the single instance on first use through class initialization.
	 */
	private static class inspectorHolder {
		public static final SmsFinalInspector instance = new SmsFinalInspector();
	}

	public static SmsFinalInspector getInstance() {
		return inspectorHolder.instance;
	}

	private checkTask lastTask = null;

	/**
	 * Accepts a row when its id is not held or its state is not Update. Otherwise it drops the
	 * held id without rescheduling. For example, if id 9 is held and an Update for 9 arrives, 9 is
	 * removed.
	 */
	public synchronized void addWork(SmsObserverInfo observerInfo) {
		if (!checkList.containsKey(observerInfo.getId())
				|| observerInfo.getStateType() != DataStateType.Update) {
			checkList.put(observerInfo.getId(), observerInfo);

			if (null == startWorkTimer)
				startWorkTimer = new Timer();

			// Cancelling the previous task means only the newest one runs, 5000 ms after the last
			// accepted call.
			if (null != lastTask)
				lastTask.cancel();

			lastTask = new checkTask();

			// 5秒后执行一次
			startWorkTimer.schedule(lastTask, 5000);
		} else
			checkList.remove(observerInfo.getId());
	}

	public Boolean containsID(long id) {
		return checkList.containsKey(id);
	}

	private class checkTask extends TimerTask {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			android.util.Log.v(TAG, "i'm RUN");

			// 获取短信数据库，比对是否发生变化：主要是短信状态，是否已读未读的修改
			if (checkList.size() != 0) {
				// 获取短信列表中最小的id
				long minID = Integer.MAX_VALUE;
				synchronized (checkList) {
				Iterator<Map.Entry<Long, SmsObserverInfo>> iter = checkList
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Long, SmsObserverInfo> entry = iter.next();
					if (entry.getKey() < minID)
						minID = entry.getKey();
				}
				}

				Context context = GlobalApplication.getAppContext();

				ContentResolver cr = context.getContentResolver();
				Cursor c = null;
				try {
					// Unsorted rows from minID upward. For example, held {12, 30} returns 12
					// through 30 and beyond, and the ids in between are skipped below.
					c = cr.query(Telephony.Sms.CONTENT_URI,
							SmsContent.sms_projects, Telephony.Sms._ID + ">=?",
							new String[] { String.valueOf(minID) }, null);
					if (null != c && c.moveToFirst()) {
						int colID = c.getColumnIndex(Telephony.Sms._ID);
						int colRead = c.getColumnIndex(Telephony.Sms.READ);
						int colStatus = c.getColumnIndex(Telephony.Sms.STATUS);
						int colType = c.getColumnIndex(Telephony.Sms.TYPE);
						int colDate = c.getColumnIndex(Telephony.Sms.DATE);

						do {
							long id = c.getLong(colID);
							int read = c.getInt(colRead);
							int status = c.getInt(colStatus);
							int type = c.getInt(colType);

							// Inside do-while, continue jumps to the moveToNext condition, so the
							// loop still advances.
							if (!checkList.containsKey(id))
								continue;

							SmsObserverInfo smsInfo = checkList.get(id);
							if (smsInfo.getRead() != read
									|| smsInfo.getStatus() != status
									|| smsInfo.getType() != type) {
								PcPersistentConnect.getInstance()
										.sendNotify(111, id,
												DataStateType.Update);
							}
						} while (c.moveToNext());
					}
				} catch (Exception e) {
					android.util.Log.v(TAG, e.toString());
				} finally {
					if (null != c)
						c.close();
				}
			}
		}
	}
}
