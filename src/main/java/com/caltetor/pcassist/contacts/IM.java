/*
 * Holds one instant-messaging entry for a contact and writes it straight to the contacts Data
 * table through a ContentResolver. The constructor marks the entry as new with id 0. save then
 * picks its action from id and the data state: id 0 inserts a row under contactId, while a
 * positive id inserts nothing and, with the Update state, rewrites that row or, with the Delete
 * state, removes it through delete. setContactId must be called before a new entry is saved,
 * because the insert uses contactId as the raw contact id.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

public class IM 
{
	/**
	 * Row id in the Data table; 0 means the entry has no row yet, and save will insert one.
	 */
	private int id;
	private long contactId;
	private String name;
	private int type;
	private int dataState;
	private String typeLabel;
	
	public IM(String name, int type)
	{
		id = 0;
		dataState = DataStateType.New;
		this.name = name;
		this.type = type;
	}
	
	public int getId() { return id; }
	public void setId(final int val) { id = val; }
	
	public void setDataState(final int val) { dataState = val; }
	
	public void setContactId(final long val) { contactId  = val; }
	
	public int getDataState() {return dataState;}
	
	public String getTypeLabel() {return typeLabel;}
	public void setTypeLabel(final String val) {typeLabel = val; }
	
	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	
	public int getType() { return type; }

	public void setType(int type) {this.type = type;}
	
	/**
	 * Returns 1 after a successful insert and the row count from an update. Otherwise it returns
	 * 0, including after the Delete branch runs delete and when the update branch catches an
	 * exception.
	 */
	public int save(Context context) 
	{
		int result=0;
		Log.v("save imid", String.valueOf(id));
		Log.v("save im address",  name);
		Log.v("save im type", String.valueOf(type));
		Log.v("save im typelabel", String.valueOf(typeLabel));
		if(id==0 )
		{

			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
			values.put(ContactsContract.Data.MIMETYPE, 
					MimeType.im);
			values.put(CommonDataKinds.Im.DATA, name);
			// The IM TYPE column is always set to home; the type field goes into PROTOCOL instead.
			values.put(CommonDataKinds.Im.TYPE, 
					 CommonDataKinds.Im.TYPE_HOME);
			values.put(CommonDataKinds.Im.PROTOCOL, type);
			Log.v("save im type", String.valueOf(type));
			Log.v("save im protocol", String.valueOf(CommonDataKinds.Im.PROTOCOL_CUSTOM));
			// Only the custom protocol carries a name of its own: when type equals
			// PROTOCOL_CUSTOM, typeLabel is stored in CUSTOM_PROTOCOL.
			if (CommonDataKinds.Im.PROTOCOL_CUSTOM == type)
			{
				values.put(CommonDataKinds.Im.CUSTOM_PROTOCOL, typeLabel);
			}
			
			Log.v("save im if no error","happy");
			Uri uri =context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			Log.v("save im uri",String.valueOf(uri));
			if(uri != null && Uri.EMPTY!=uri)
			{
				result=1;	
			}
		
		}
		else if(id>0 && dataState==DataStateType.Update)
		{
			final Uri uri=ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
			try
			{
				if(Uri.EMPTY!=uri)
				{
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Data.MIMETYPE, MimeType.im);
					values.put(ContactsContract.Data.DATA1, name);
					// DATA1, DATA5 and DATA6 are the generic columns behind the IM address,
					// protocol and custom protocol.
					values.put(ContactsContract.Data.DATA5, type);
					if (CommonDataKinds.Im.PROTOCOL_CUSTOM == type) 
					{
						values.put(ContactsContract.Data.DATA6, typeLabel);
						
					}
					// DATA3 receives typeLabel for every protocol, not only the custom one.
					values.put(ContactsContract.Data.DATA3, typeLabel);
					result=context.getContentResolver().update(uri, values, null, null);
				}
			}
			catch(final Exception ex)
			{
				
			}
		}
		else if(id>0 && dataState==DataStateType.Delete)
		{
			this.delete(context);
		}

		return result;
	}
	
	/**
	 * Deletes the Data row whose id is appended to CONTENT_URI and returns the number of rows
	 * removed, or 0 if the resolver throws.
	 */
	public int delete(final Context context)
	{
		int result=0;
		
		final Uri contactUri=ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
		
		try
		{
			if(contactUri!=Uri.EMPTY)
			{
				result = context.getContentResolver().delete(contactUri, null, null);

			}
		}
		catch(Exception ex)
		{
			
		}
		return result;
	}
}
