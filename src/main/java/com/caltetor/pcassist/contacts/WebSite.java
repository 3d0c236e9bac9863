/*
 * Holds one website entry of a contact and writes it to the Android contacts data table through
 * the content resolver. The setters fill the fields, then save picks an insert, update or delete
 * from the id and the data state. An id of 0 inserts a new data row under the raw contact set by
 * setContactId. A positive id with the update state rewrites that row, and a positive id with the
 * delete state removes it.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

public class WebSite {
	private String url;
	private String label;
	private int type;
	/**
	 * 0 means the row is not stored yet, which makes save insert it.
	 */
	private int id = 0;
	private int dataState = DataStateType.New;  // 1=delete 2=update
	/**
	 * This is the raw contact that a new row is attached to. Only the insert path reads it, so it
	 * must be set before a new entry is saved.
	 */
	private long contactId = 0;
	
	public WebSite(String url, int id){
		this.url = url;
		this.id = id;
	}
	
	public int getId(){
		return this.id;
	}
	
	public void setId(int val){
		this.id = val;
	}
	
	public void setContactId(long val){
		this.contactId = val;
	}
	

	public void setType(int type){
		this.type = type;
	}
	
	public int Type(){
		return this.type;
	}
	
	public void setLabel(String labelString){
		this.label = labelString;
	}
	
	public String Label(){
		return this.label;
	}

	public void setDataState(int state)
	{
		this.dataState = state;
	}
	
	public int getDataState()
	{
		return this.dataState;
	}
	
	public String getUrl(){
		return this.url;
	}
	
	public void setUrl(String val){
		this.url = val;
	}
	
	/**
	 * Returns 1 for a successful insert and the updated row count for an update. It returns 0
	 * otherwise, including in the delete branch, whose count is not passed back.
	 */
	public int save(Context context){
		int result = 0;
		if (0 == this.id){
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
			values.put(ContactsContract.CommonDataKinds.Website.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);   
			values.put(ContactsContract.CommonDataKinds.Website.TYPE, this.type);
			// a custom label is only stored for type 0
			if (ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM == this.type)
				values.put(ContactsContract.CommonDataKinds.Website.LABEL, this.label);
			Log.v("save website", this.url);
			values.put(ContactsContract.CommonDataKinds.Website.URL, this.url);
			Uri dataUri = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			if(dataUri != null && Uri.EMPTY != dataUri){
				result = 1;
			}
		} else if ((this.id > 0) && (DataStateType.Update == this.dataState)){
			Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, this.id);
			if(Uri.EMPTY != uri){
				ContentValues values = new ContentValues();
				values.put(ContactsContract.CommonDataKinds.Website.URL, this.url);
				values.put(ContactsContract.CommonDataKinds.Website.TYPE, this.type);
				if (ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM == this.type)
					values.put(ContactsContract.CommonDataKinds.Website.LABEL, this.label);
				result = context.getContentResolver().update(uri, values, null, null);
			}
		} else if ((this.id > 0) && (DataStateType.Delete == this.dataState)){
			this.delete(context);
		}
		return result;
	}
	
	/**
	 * Removes the data row with this id. Any exception from the resolver is dropped and 0 is
	 * returned.
	 */
	public int delete(Context context){
		int result = 0;
		Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, this.id);
		try{
			if(Uri.EMPTY != uri){
				result = context.getContentResolver().delete(uri, null, null);
			}	
		} catch(Exception ex) {}
		return result;
	}
	
}
