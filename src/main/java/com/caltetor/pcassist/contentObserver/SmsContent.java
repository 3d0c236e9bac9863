/*
 * Watches the SMS provider and turns each change into per-message notices sent through
 * PcPersistentConnect, marked new, updated or deleted. The two-argument constructor snapshots
 * every row's id, read, status, type and date into lastVersion, along with the row count and the
 * newest id. Each onChange starts a thread that runs CompareVersion. It re-queries newest-first,
 * decides the kind of change by comparing the count and newest id with the snapshot, then brings
 * the snapshot up to date. New rows found past a gap are also queued on SmsFinalInspector, and
 * updates are passed on for ids it still holds.
 */
package com.caltetor.pcassist.contentObserver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.Telephony;
import android.util.Log;

import com.caltetor.pcassist.contacts.DataStateType;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("NewApi")
public class SmsContent extends ContentObserver 
{
	Context context = null;
	String TAG = "SmsContentObserver";
	long start = 0;
	/**
	 * Highest _id in the snapshot, taken from the first row of the descending query.
	 */
	long lastID = 0;
	/**
	 * Row count at the last snapshot. Comparing it with the current count tells an insert from an
	 * update or a delete.
	 */
	long lastCount = 0;
	/**
	 * Snapshot keyed by _id, used to detect which fields changed and which ids vanished.
	 */
	HashMap<Long, SmsObserverInfo> lastVersion = new HashMap<Long, SmsObserverInfo>();
	
	/**
	 * When false, onChange starts no comparison thread.
	 */
	static boolean _isWatch = true;
	/**
	 * Set by the two-argument constructor, so the most recently built observer wins, and
	 * getInstance returns null before one exists.
	 */
	private static SmsContent instance;
	
    /* ID, read, status, type, date  */
	public static String[] sms_projects = { "_id", "read", "status", "type", "date" };
	/**
	 * Newest first, so the first row always carries the highest id that lastID and CompareVersion
	 * rely on.
	 */
	private static final String SORT_ORDER = "_id DESC";
	
	/**
	 * Takes no snapshot and does not register itself as instance.
	 */
	public SmsContent(Handler handler) 
	{
		super(handler);
	}

	public SmsContent(Handler handler, Context context)
	{
		super(handler);
		this.context = context;
		instance = this;
		// The snapshot is taken up front so that the first onChange compares against real data
		// instead of reporting every row.
		setupLastVersion();
	}

	public void setIsWatch(boolean val)
	{
		synchronized (instance) 
		{
			_isWatch = val;			
		}
	}
	
	public static SmsContent getInstance()
	{
		return instance;
	}
		
	//setup the sms version because observer will notification alert at first time
	public void setupLastVersion()
	{
		synchronized (this) 
		{
			lastVersion.clear();
			Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, sms_projects, null, null, SORT_ORDER);		
			try {
				if(null != c && c.moveToFirst())
				{
					int colID = c.getColumnIndex(Telephony.Sms._ID);
					int colRead = c.getColumnIndex(Telephony.Sms.READ);
					int colStatus = c.getColumnIndex(Telephony.Sms.STATUS);
					int colType = c.getColumnIndex(Telephony.Sms.TYPE);
					int colDate = c.getColumnIndex(Telephony.Sms.DATE);
					
					// If the provider returns no rows, lastVersion ends up empty while lastCount
					// and lastID keep their prior values.
					lastCount = c.getCount();
					lastID = c.getLong(colID);
					
					do {
						SmsObserverInfo smsInfo = new SmsObserverInfo();
						smsInfo.setId(c.getLong(colID));
						smsInfo.setRead(c.getInt(colRead));
						smsInfo.setStatus(c.getInt(colStatus));
						smsInfo.setType(c.getInt(colType));
						smsInfo.setDate(c.getLong(colDate));
						lastVersion.put(smsInfo.getId(), smsInfo);
					} while (c.moveToNext());
				}
			} 
			catch(Exception ex)
			{}
			finally
			{
				if(null != c)
				{
					c.close();
					c = null;
				}
			}
		}

	}
	
	/**
	 * compare the sms current version to last version
	 */
	private void CompareVersion() 
	{
		synchronized (this) 
		{
			Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, 
										sms_projects, null, null, SORT_ORDER);
			try 
			{
				if (null != c && c.moveToFirst()) 
				{
					int rowCount = c.getCount();
					int colID = c.getColumnIndex(Telephony.Sms._ID);
					int colRead = c.getColumnIndex(Telephony.Sms.READ);
					int colStatus = c.getColumnIndex(Telephony.Sms.STATUS);
					int colType = c.getColumnIndex(Telephony.Sms.TYPE);
					int colDate = c.getColumnIndex(Telephony.Sms.DATE);
					
					// The newest id now present, compared with lastID to tell the kind of change
					// apart.
					long _id = c.getLong(colID);
					
					//如果手动删除所有短信后，在给本机发一条短信（短信ID会接着上次删除前短信ID自增），在ID和条数都不变
					//的情况下只能用date字段区分
					if(1 == rowCount && lastVersion.containsKey(_id))
					{
						SmsObserverInfo smsInfo = lastVersion.get(_id);
						if(smsInfo.getDate() != c.getLong(colDate))
						{
							// The reset routes the row through the insert path below. For example,
							// with newest id 51: 0 < 1, and 51 - 0 is not 1, so the query for _id
							// > 0 returns the row and reports it as New.
							lastCount = 0;
							lastID = 0;
							lastVersion.clear();
						}
					}
					
					//"lastCount < rowCount" means insert a new sms
					//"_id - lastID == 1" 如果是删除操作，条数会一样
					if(lastCount < rowCount)
					{
						// Exactly one id past the snapshot's newest, for example lastID 40 and now
						// 41 with the count going from 100 to 101. The row is reported at once and
						// is not queued on the inspector.
						if(_id - lastID == 1)
						{
							SmsObserverInfo smsInfo = new SmsObserverInfo();
							smsInfo.setId(c.getLong(colID));
							smsInfo.setRead(c.getInt(colRead));
							smsInfo.setStatus(c.getInt(colStatus));
							smsInfo.setType(c.getInt(colType));
							smsInfo.setDate(c.getLong(colDate));
							
							lastVersion.put(smsInfo.getId(), smsInfo);
							lastCount = rowCount;
							lastID = _id;
							
							PcPersistentConnect.getInstance().sendNotify(111, smsInfo.getId(), DataStateType.New);
						}
						else
						{
							//here we need compare the before sms
							Cursor subCursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, 
									sms_projects, "_id>?", new String[]{String.valueOf(lastID)}, SORT_ORDER);
							
							try 
							{
								if (null != subCursor && subCursor.moveToFirst()) 
								{
									do 
									{
										SmsObserverInfo smsInfo = new SmsObserverInfo();										
										// This reuses the outer cursor's column indexes, which is
										// valid because both queries use the same projection.
										// lastID is raised to the largest id seen, for example to
										// 43 when rows 41 to 43 arrive.
										Long _newID = subCursor.getLong(colID);										
										if(lastID < _newID)
											lastID = _newID;	
										
										smsInfo.setId(_newID);
										smsInfo.setRead(subCursor.getInt(colRead));
										smsInfo.setStatus(subCursor.getInt(colStatus));
										smsInfo.setType(subCursor.getInt(colType));
										smsInfo.setDate(subCursor.getLong(colDate));
										
										smsInfo.setStateType(DataStateType.New);
										smsInfo.setTimestamp(System.currentTimeMillis());
										// The row is queued with state New, so the delayed check
										// later reports any read or status change it settles into.
										SmsFinalInspector.getInstance().addWork(smsInfo);
										
										lastVersion.put(smsInfo.getId(), smsInfo);
										
										PcPersistentConnect.getInstance().
													sendNotify(111, smsInfo.getId(), DataStateType.New);
									} while (subCursor.moveToNext());
									
									// lastCount only moves when the gap query found rows.
									lastCount = rowCount;
								}
							} 
							catch (Exception e) 
							{
								android.util.Log.v(TAG, e.toString());
							}
							finally
							{
								if(null != subCursor)
								{
									subCursor.close();
									subCursor = null;
								}
							}
						}
					}
					//when the item deleted, not behind add item, here compare the status
					//"rowCount == lastCount && _id == lastID"
					else if (rowCount == lastCount && _id == lastID) 
					{
						// Same count and same newest id means an existing row changed. Date is not
						// compared. Every changed row is reported.
						do 
						{
							long id = c.getLong(colID);	
							int read = c.getInt(colRead);
							int status = c.getInt(colStatus);
							int type = c.getInt(colType);
							
							// Ids absent from the snapshot are skipped here. When the count is
							// equal but the newest id differs, none of these branches runs.
							if(lastVersion.containsKey(id))
							{
								SmsObserverInfo smsInfo = lastVersion.get(id);
								if(smsInfo.getRead() != read || 
									smsInfo.getStatus() != status || smsInfo.getType() != type)
								{
									android.util.Log.v(TAG, "update smsID=" + id);
									
									smsInfo.setRead(read);
									smsInfo.setStatus(status);
									smsInfo.setType(type);
									
									smsInfo.setStateType(DataStateType.New);
									smsInfo.setTimestamp(System.currentTimeMillis());
									lastVersion.put(smsInfo.getId(), smsInfo);
									
									//防止短信改变成已读后不再收到短信供pc端刷新
									if(SmsFinalInspector.getInstance().containsID(smsInfo.getId()))
										SmsFinalInspector.getInstance().addWork(smsInfo);
									
									// This notice goes out immediately even when the inspector
									// also queues the row.
									PcPersistentConnect.getInstance().sendNotify(111, id, DataStateType.Update);
								}
							}	
							
						} while (c.moveToNext());
					} 
					else if(lastCount > rowCount)
					{
						// Deleted ids are the snapshot keys minus the current ids. For example,
						// snapshot {5,6,7} against provider {5,7} yields 6.
						ArrayList<Long> ids = new ArrayList<Long>();
						do 
						{							
							ids.add(c.getLong(colID));						
						} while (c.moveToNext());
						
						ArrayList<Long> lastSetArrayList = new ArrayList<Long>(lastVersion.keySet());
						lastSetArrayList.removeAll(ids);
						
						for (Long smsid : lastSetArrayList)
						{
							lastVersion.remove(smsid);
							PcPersistentConnect.getInstance().sendNotify(111, smsid, DataStateType.Delete);
						}
						lastCount = rowCount;
						// After a delete, the newest id may be lower, so lastID follows the
						// current first row.
						lastID = _id;
					}
				} 
				else 
				{
					// No rows at all. If something was seen before, a delete notice goes out for
					// every message of the snapshot, then the snapshot resets.
					if (0 != lastID) 
					{
						for (Long smsid : lastVersion.keySet())
							PcPersistentConnect.getInstance().sendNotify(111, smsid, DataStateType.Delete);
						lastCount = 0;
						lastID = 0;
						lastVersion.clear();
					}
				}
			}
			catch(Exception ex)
			{}
			finally
			{
				if(null != c)
					c.close();
			}
		}
	}
	
	/*
	 * here use one thread to work
	 */	
	@Override
	public void onChange(boolean selfChange) 
	{
		super.onChange(selfChange);
		if(_isWatch)
		{
			// Every notification gets its own thread. CompareVersion's lock on this observer makes
			// the scans run one after another.
			new Thread(new Runnable() 
			{				
				@Override
				public void run() 
				{
					CompareVersion();					
				}
			}).start();
		}
	}	
}
