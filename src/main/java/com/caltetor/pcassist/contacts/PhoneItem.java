/*
 * Holds one phone number of a contact and persists it to the contacts Data table in one of two
 * ways: as a batch operation from getProviderOperation, or directly through save and delete. An id
 * of 0 means the number has no row yet; otherwise the data state chooses between update and
 * delete. For batches the raw contact comes from rawId or, when rawId is 0, from a back reference
 * to operation 0. The direct insert uses contactId instead.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

public class PhoneItem
{
	/**
	 * Data-table row id; 0 means the number is not yet stored.
	 */
	private int id;
	private long rawId;
	private String number;
	private long contactId;
	private int dataState;
	private String typeLabel;
	private int type;
	/**
	 * save writes this to IS_SUPER_PRIMARY as a string; the batch operations leave that column
	 * out.
	 */
	private int is_super_primary;
	public int getId() {return id;}
	
	public void setId(final int val) {id = val;}
	
	public void setContactId(final long val) { contactId = val; }

	
	public void setIsSuperPrimary(final int val) { is_super_primary = val; }
	public int getIsSuperPrimary() {return is_super_primary;}
	
	public long getContactId() { return contactId; } 
	
	public void setDataState(final int val) { dataState = val; }
	
	public int getDataState() {return dataState; }

	public String getTypeLabel() {return typeLabel;}
	public void setTypeLabel(final String val) {typeLabel = val; }
	

	public String getNumber() {return number;}

	public void setNumber(String number) {this.number = number;}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * The constructor does not set dataState, but getProviderOperation forces New while id is 0,
	 * and save inserts whenever id is 0.
	 */
	public PhoneItem(final String n,final int t)
	{
		number=n;
		type=t;
		id=0;
		rawId =0;
	}

	/**
	 * Returns an insert, update or delete operation for a batch, or null when the state matches
	 * none of them.
	 */
	public ContentProviderOperation getProviderOperation() 
	{
		ContentProviderOperation operation = null;
		
		if(id==0)
		{
			dataState=DataStateType.New;
		}

		if(dataState==DataStateType.New)
		{
			Builder aBuilder = ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);

			if(rawId ==0)
			{
				// Uses the id returned by operation 0 of the same batch as the raw contact id.
				aBuilder.withValueBackReference(
					android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0);
			}
			else
			{
				aBuilder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 
						rawId );
			}
			
			aBuilder.withValue( android.provider.ContactsContract.Data.MIMETYPE, 
					MimeType.phone_v2)
					.withValue(Phone.NUMBER,
					getNumber())
					.withValue(Phone.TYPE, getType() );
			// Only the custom type sets LABEL.
			if(getType() ==Phone.TYPE_CUSTOM)
			{
				aBuilder.withValue(CommonDataKinds.Phone.LABEL, getTypeLabel());
			}

			operation = aBuilder.build();

			return operation;
		}
		
		if(dataState==DataStateType.Update)
		{
			// Selects the row by _id and rewrites its MIME type, number and type.
			Builder aBuilder =
				ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
							.withSelection(
								"_id=?",
								new String[] {String.valueOf(this.id)})
					.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
							MimeType.phone_v2)
				.withValue(Phone.NUMBER,
										getNumber())
				.withValue(Phone.TYPE, getType());
	
			operation = aBuilder.build();
			
			return operation;
		}

		if(this.dataState==DataStateType.Delete)
		{
			Builder aBuilder =
				ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
								.withSelection(
									"_id=?",
									new String[] {String.valueOf(this.id)});
			operation = aBuilder.build();
		}

		return operation;
	}
	
	/**
	 * Returns 1 after an insert and the row count after an update. It returns 0 for a delete, for
	 * an exception caught during the update, or for a state that matches no branch.
	 */
	public int save(final Context context)
	{
		int result=0;
		if(this.id==0)
		{

			ContentValues values = new ContentValues();
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
			values.put(Phone.MIMETYPE, 
					MimeType.phone_v2);
			values.put(Phone.NUMBER, number);
			values.put(Phone.TYPE, type);
			values.put(ContactsContract.Data.IS_SUPER_PRIMARY, String.valueOf(is_super_primary));
			if(this.type==Phone.TYPE_CUSTOM)
			{
				values.put(CommonDataKinds.Phone.LABEL, this.typeLabel);
			}
			
			final Uri contactUri=context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			
			if(contactUri != null && Uri.EMPTY!=contactUri)
			{
				result=1;	
			}
		
		}
		else if(id>0 && dataState==DataStateType.Update)
		{
			Log.v("Phoneitem update", "run");
			final Uri uri=ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
			try
			{
				if(uri!=Uri.EMPTY)
				{
					ContentValues values = new ContentValues();
					values.put(Phone.NUMBER, number);
					values.put(Phone.TYPE, type);
					// On update LABEL is written for every type, while the insert above sets it
					// only for TYPE_CUSTOM.
					values.put(CommonDataKinds.Phone.LABEL, this.typeLabel);
					values.put(ContactsContract.Data.IS_SUPER_PRIMARY, String.valueOf(is_super_primary));
					result=context.getContentResolver().update(uri, values, null, null);
				}
			}
			catch(final Exception ex){}
		}
		else if(id>0 && dataState==DataStateType.Delete)
		{
			Log.v("Phoneitem delete", "run");
			this.delete(context);
		}

		return result;
	}
	
	/**
	 * Removes the row at CONTENT_URI plus id and returns the count deleted, or 0 if the resolver
	 * throws.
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

	public long getRawID() {
		return rawId;
	}

	public void setRawID(long rawId) {
		this.rawId = rawId ;
	}
}
