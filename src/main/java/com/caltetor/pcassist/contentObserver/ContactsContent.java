/*
 * Watches raw contacts and reports contacts that were added, changed or deleted over the
 * persistent PC connection, by contact id. The constructor records itself as the shared instance
 * and starts a background snapshot of each raw contact's id, contact id, version and deleted flag
 * into lastVersionMap. While watching is on and the connection is open, each change callback
 * starts a thread running compareVersion. That method queries the rows again, sends notifications
 * for the differences and updates the map. Snapshot and compare hold the same object lock, so they
 * never overlap.
 */
package com.caltetor.pcassist.contentObserver;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import com.caltetor.pcassist.contacts.DataStateType;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.thread.ServerHandlerThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContactsContent extends ContentObserver {
	public static boolean mFlag = true;
	private String TAG = "ContentObserver";
	Context context = null;
	private boolean isWatching = true;
	/**
	 * Keyed by raw contact id. Status marks rows seen in the current compare, and processed and
	 * deleted record whether a deletion was already reported.
	 */
	Map<Long, ContactObserverInfo> lastVersionMap = new HashMap<Long, ContactObserverInfo>();
	long start = 0;
	private static ContactsContent contactsContent = null;

	public ContactsContent(Handler handler) {
		super(handler);
	}

	public ContactsContent(Handler handler, Context context) {
		super(handler);
		this.context = context;
		contactsContent = this;
		setupLastVersion();
	}
	
	public static ContactsContent getInstance() {
		return contactsContent;
	}
	
	/**
	 * Works on its own thread and returns at once, so the map may still be filling when the caller
	 * continues.
	 */
	public void setupLastVersion() {
		try {
			 Thread queryThread = new Thread() {
			        public void run() {
			        	// one snapshot at a time, and none while a compare runs
			        	synchronized (ContactsContent.this) {
			        	 lastVersionMap.clear();
									Cursor cursor = context
											.getContentResolver()
											.query(ContactsContract.RawContacts.CONTENT_URI,
													new String[] { ContactsContract.RawContacts._ID,
															ContactsContract.RawContacts.CONTACT_ID,
															ContactsContract.RawContacts.VERSION, 
															ContactsContract.RawContacts.DELETED }, null, null, null);
					
									if (cursor != null && cursor.moveToFirst()) {
										int colID = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
										int colVersion = cursor.getColumnIndex(ContactsContract.RawContacts.VERSION);
										int colDeleted = cursor.getColumnIndex(ContactsContract.RawContacts.DELETED);
										int colContactID = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
										
										do {
											long id = cursor.getLong(colID);
											Integer version = cursor.getInt(colVersion);
											
											long contactID =cursor.getLong(colContactID);
											boolean deleted = cursor.getInt(colDeleted)== 0 ? false : true;
											ContactObserverInfo contactVersion = new ContactObserverInfo(id,contactID, version,deleted);
											// Marked processed so that a row already deleted in
											// the snapshot is not reported again on the next
											// compare.
											contactVersion.setProcessed(true);
											lastVersionMap.put(id, contactVersion);
										} while (cursor.moveToNext());
					
									}
									if (cursor != null) {
										cursor.close();
									}
			        	}
			        }
			    };
			    queryThread.start();
		}
		catch (Exception ex) {
			Log.v(TAG, ex.toString());
		}
	}

	private synchronized void compareVersion() {
		Cursor cursor = context
				.getContentResolver()
				.query(ContactsContract.RawContacts.CONTENT_URI,
						new String[] { ContactsContract.RawContacts._ID,
								ContactsContract.RawContacts.CONTACT_ID,
								ContactsContract.RawContacts.VERSION, 
								ContactsContract.RawContacts.DELETED }, null, null, null);
		try {
			// Clearing every status first lets the final pass find rows that no longer appear in
			// the query.
			for (Map.Entry<Long, ContactObserverInfo> entry : lastVersionMap.entrySet()) {
				ContactObserverInfo contactVersion = entry.getValue();
				contactVersion.setStatus(false);
			}
			
			if (cursor != null && cursor.moveToFirst()) {
				int colContactID = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
				int colVersion = cursor.getColumnIndex(ContactsContract.RawContacts.VERSION);
				int colDeleted = cursor.getColumnIndex(ContactsContract.RawContacts.DELETED);
				int colID = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
				
				do {
					long id = cursor.getLong(colID);
					Integer version = cursor.getInt(colVersion);
					long contactid = cursor.getLong(colContactID);
					
					boolean isDeleted = cursor.getInt(colDeleted)== 0 ? false : true;
					ContactObserverInfo contactVersion = lastVersionMap.get(id);

					if (!isDeleted) 
					{
						// A higher version means the row was edited. With a stored version of 3
						// and a row at 4, an Update is sent for its contact id and 4 is stored.
						if(null != contactVersion && contactVersion.getVersion() < version) 
						{
							if (0 != contactVersion.getContactID())
							{
								PcPersistentConnect.getInstance().sendNotify(14, contactVersion.getContactID(),DataStateType.Update);
							}
							
							contactVersion.setVersion(version);
							contactVersion.setStatus(true);
						}
						else if (null == contactVersion) 
						{
							ContactObserverInfo newContactVersion = new ContactObserverInfo(id ,contactid, version,isDeleted);
							newContactVersion.setStatus(true);
							newContactVersion.setProcessed(true);
							
							// Rows not yet joined to a contact (contact id 0) are stored but not
							// announced.
							if (0 != contactid){
								PcPersistentConnect.getInstance().sendNotify(14, contactid,DataStateType.New);
							}
		
							lastVersionMap.put(id, newContactVersion);
						}
						else if (null != contactVersion)
						{
							contactVersion.setStatus(true);
						}
					} 
					else if (null != contactVersion) 
						{
							// a row newly flagged deleted is told once, by the contact id it had
							if (!contactVersion.isProcessed() || !contactVersion.isDeleted()) {
								if (0 != contactVersion.getContactID()) {
									PcPersistentConnect.getInstance().sendNotify(14, contactVersion.getContactID(),DataStateType.Delete);
								}
								contactVersion.setProcessed(true);
								contactVersion.setDeleted(true);
								
								contactVersion.setVersion(version);
		
								lastVersionMap.put(id, contactVersion);
							}
							contactVersion.setStatus(true);
							
						} else {
							// A row first seen already deleted is recorded without a notification.
							ContactObserverInfo newContactVersion = new ContactObserverInfo(id,contactid, version,isDeleted);
							newContactVersion.setProcessed(true);
							newContactVersion.setStatus(true);
							lastVersionMap.put(id, newContactVersion);
						}
					
				} while (cursor.moveToNext());

			}

			// entries not seen in the current query were removed
			Iterator<Map.Entry<Long, ContactObserverInfo>> iter = lastVersionMap.entrySet().iterator();	
			while (iter.hasNext()) {
				Map.Entry<Long, ContactObserverInfo> entry = iter.next();
				ContactObserverInfo contactVersion = entry.getValue();
				if (!contactVersion.getStatus()) {
					// Entries whose contact id is 0 are neither reported nor removed here.
					if (0 != contactVersion.getContactID()){
						PcPersistentConnect.getInstance().sendNotify(14, contactVersion.getContactID(),DataStateType.Delete);
		
						iter.remove();
					}
					
				}
			}
		} catch (Exception ex) {
			Log.v(TAG, ex.toString());
		} finally {
			cursor.close();
		}
	}

	/**
	 * A change of the flag in either direction takes a fresh snapshot, so edits made while
	 * watching was off are not reported later.
	 */
	public void setIsWatching(boolean newValue) {
		if (isWatching != newValue) {
			isWatching = newValue;
				setupLastVersion();
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		long timed = System.currentTimeMillis() - start;
		
			if (isWatching) {
					ServerHandlerThread server = ServerHandlerThread.getInstance();
					// Without a server thread, or with the connection closed, no compare runs. The
					// snapshot is not refreshed either, so the next compare that does run reports
					// the change.
					if (null != server &&  !PcPersistentConnect.getInstance().isClosed()) {
						new Thread(new Runnable() {
				            @Override
				            public void run() {
				                try {
				                	compareVersion();
				                }
				                catch (Exception e) {
				                   e.printStackTrace();
				                }
				            }
				        }).start();
					}
				start = System.currentTimeMillis();
			}
	}
}
