/*
 * Watches the call log and reports added, changed and removed calls over the persistent PC
 * connection. The constructor stores itself as the shared instance and snapshots every call row
 * into lastVersion, along with the row count and the newest id. While watching is on, each change
 * callback starts a thread that queries the log again. That thread compares the result with the
 * snapshot under the object's lock, sends notifications and brings the snapshot up to date.
 */
package com.caltetor.pcassist.contentObserver;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import com.caltetor.pcassist.contacts.DataStateType;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 通话记录观察者
 */
public class CallLogContent extends ContentObserver {
	/**
	 * Rows come newest first, so the first cursor row always has the highest id; lastID and the
	 * added-row check rely on this.
	 */
	private static final String SORT_ORDER = "_id DESC";
	private static CallLogContent instance;
	static boolean _isWatch = true;
	Context context = null;
	String TAG = "CallContentObserver";

	long start = 0;
	/**
	 * These hold the row count and newest id from the last snapshot or comparison, and
	 * CompareVersion chooses its branch from them.
	 */
	long lastID = 0;
	long lastCount = 0;
	String[] call_projects = new String[] { CallLog.Calls._ID, CallLog.Calls.TYPE,
			CallLog.Calls.NEW, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE };
	//保存上个版全部的通话记录信息
	HashMap<Long, CallObserverInfo> lastVersion = new HashMap<Long, CallObserverInfo>();

	public CallLogContent(Handler handler) {
		super(handler);
	}

	public CallLogContent(Handler handler, Context context) {
		super(handler);
		this.context = context;
		instance = this;	
		
		//查询初始值
		setupLastVersion();
		
	}
	
	public void setIsWatch(boolean val) {
		synchronized (instance) {
			_isWatch = val;
		}
		
	}

	public static CallLogContent getInstance() {
		return instance;
	}

	/**
	 * 设置上个版的值
	 */
	public void setupLastVersion() {
		synchronized (this) {
			// Rebuilds the snapshot from scratch. On an empty or missing cursor the map stays
			// empty, while lastCount and lastID keep their old values.
			lastVersion.clear();
			Cursor c = context
					.getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, call_projects, null,
							null, SORT_ORDER);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						int colID = c.getColumnIndex(CallLog.Calls._ID);
						int colType = c.getColumnIndex(CallLog.Calls.TYPE);
						int colName = c
								.getColumnIndex(CallLog.Calls.CACHED_NAME);
						int colNew = c.getColumnIndex(CallLog.Calls.NEW);
						int colDate = c.getColumnIndex(CallLog.Calls.DATE);

						lastCount = c.getCount();
						lastID = c.getLong(colID);

						do {
							CallObserverInfo callinfo = new CallObserverInfo();
							callinfo.setid(c.getLong(colID));
							callinfo.setType(c.getInt(colType));
							callinfo.setNew(c.getInt(colNew));
							callinfo.setName(c.getString(colName));
							callinfo.setDate(c.getLong(colDate));
							
							lastVersion.put(callinfo.getid(), callinfo);
						} while (c.moveToNext());
					}
				} catch (Exception e) {
					
				}
				finally{
					if(c != null)
						c.close();
				}		
			}
		}
	}

	/**
	 * 比较版本
	 */
	private void CompareVersion() {
		synchronized (this) {
			Cursor c = context
					.getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, call_projects, null,
							null, SORT_ORDER);
			try {
				if (c != null && c.moveToFirst()) {
					int rowCount = c.getCount();
					int colID = c.getColumnIndex(CallLog.Calls._ID);
					int colType = c.getColumnIndex(CallLog.Calls.TYPE);
					int colName = c.getColumnIndex(CallLog.Calls.CACHED_NAME);
					int colNew = c.getColumnIndex(CallLog.Calls.NEW);
					int colDate = c.getColumnIndex(CallLog.Calls.DATE);

					long _id = c.getLong(colID);

					//比较日期，存在删除最新一条，又重新添加，导致计数和ID不变，但是日期发生变化
					if (rowCount == 1 && lastVersion.containsKey(_id)) {
						CallObserverInfo info = lastVersion.get(_id);
						if(info.getDate() != c.getLong(colDate)) {
								// Clearing the state makes the next check see 1 > 0, so the
								// replaced row is reported as new.
								lastCount = 0;
								lastID = 0;
								lastVersion.clear();
						}
					}
					
					// Only the newest row is recorded and reported. For example, with lastCount 5
					// and lastID 40, a new call with id 41 gives 6 rows. Id 41 is then stored and
					// announced as New, and the counters become 6 and 41.
					if (lastCount < rowCount) {
						CallObserverInfo callinfo = new CallObserverInfo();
						callinfo.setid(c.getLong(colID));
						callinfo.setType(c.getInt(colType));
						callinfo.setNew(c.getInt(colNew));
						callinfo.setName(c.getString(colName));
						callinfo.setDate(c.getLong(colDate));
						lastVersion.put(callinfo.getid(), callinfo);
						lastCount = rowCount;
						lastID = _id;

						//发出通知
						PcPersistentConnect.getInstance().sendNotify(202,callinfo.getid(), DataStateType.New);

						return;

					} else if (rowCount == lastCount && _id == lastID) {

						// Same count and same newest id: walks the rows and sends Update for the
						// first known row whose type, cached name or new flag differs, then stops.
						// The date is not compared here. An unchanged count with a different
						// newest id matches no branch.
						do {
							// 比较新的是否有改变
							long id = c.getLong(colID);
							int type = c.getInt(colType);
							String name = c.getString(colName);
							int isnew = c.getInt(colNew);

							if (lastVersion.containsKey(id)) {
								CallObserverInfo callInfo = lastVersion.get(id);
								if (callInfo.getType() != type
										|| !TextUtils.equals(callInfo.getName(), name)
										|| callInfo.getNew() != isnew) {
									Log.v(TAG, "update callID="+id);
									callInfo.setType(type);
									callInfo.setName(name);
									callInfo.setNew(isnew);
									PcPersistentConnect.getInstance().sendNotify(
											202, id,DataStateType.Update);
									return;
								}

							}

						} while (c.moveToNext());

					} else if (lastCount > rowCount) {
						// 判断是否删除
						ArrayList<Long> ids = new ArrayList<Long>();
						do {
							ids.add(c.getLong(colID));
						} while (c.moveToNext());

						// Ids that are in the snapshot but missing from the query are the removed
						// calls. With a snapshot of 38, 39 and 40 and rows 38 and 40, only 39 is
						// left, and it gets a Delete.
						ArrayList<Long> lastSetArrayList = new ArrayList<Long>(
								lastVersion.keySet());
						lastSetArrayList.removeAll(ids);//移除共同存在的
						Iterator<Long> iterator = lastSetArrayList.iterator();
						while (iterator.hasNext()) {
							Long callid = iterator.next();
							lastVersion.remove(callid);
							PcPersistentConnect.getInstance().sendNotify(202,
									callid,DataStateType.Delete);
						}
						lastCount = rowCount;
						lastID = _id;
					}

				} else {
					//全删除了
					if (lastID != 0) {
						// With no rows left, only the last newest id is reported as deleted, and
						// only if one was known.
						PcPersistentConnect.getInstance().sendNotify(202,lastID, DataStateType.Delete);
						lastCount = 0;
						lastID = 0;
						lastVersion.clear();
					}
				}
			} catch (Exception e) {

			} finally {
				if (c != null)
					c.close();
			}

		}
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		// The compare runs off the callback thread, and overlapping runs wait on the object's
		// lock.
		if (_isWatch) {
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					CompareVersion();
				}
			}).start();
		}

	}
}
