/*
 * Holds a contact photo as raw bytes and writes it to the contacts Data table, either as a batch
 * operation or directly. getProviderOperation builds an insert (only when there are bytes), an
 * update or a delete, all keyed by the photo row id. save and delete ignore that id. They query
 * for the photo row of contactId by raw contact id and photo MIME type, then update it, insert a
 * new one, or delete the first row found. Every insert and update marks the photo as super
 * primary.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.util.Log;

public class PhotoItem
{
	/**
	 * Photo row id, used only by getProviderOperation; a value of 0 forces the insert branch
	 * there.
	 */
	private long id;
	private long rawId;
	private long contactId;
	private int dataState;
	private byte[]photoData;
	
	public PhotoItem()
	{
		clear();
	}
	
	public void setID(final long val) {id = val;}
	
	public void setContactId(final long val) {contactId  = val;}
	
	public void setContactRawId(final long value)	{rawId = value;}
	
	/**
	 * Resets to the New state with an empty byte array, so hasData and size need no null check. id
	 * is left unchanged.
	 */
	public void clear()
	{
		contactId = 0; dataState = DataStateType.New;rawId = 0; photoData = new byte[0];
	}
	
	public byte[] Data() { return photoData; }
	public  Boolean hasData() {
		Log.v("PhotoData.length > 0", String.valueOf(photoData.length > 0));
		return photoData.length > 0 ? true  : false; }
	
	public int size(){return photoData.length;}
	
	public void setDataState(final int val) { dataState = val; }

	public void setData(byte[] data) {photoData = data;}
	
	
	public ContentProviderOperation getProviderOperation(Context context) 
	{
		ContentProviderOperation operation = null;
		
		if(id==0)
		{
			dataState=DataStateType.New;
		}

		// With id 0 and an empty byte array no insert is built; the state stays New, so the later
		// checks fail and null is returned.
		if(dataState==DataStateType.New && photoData.length>0)
		{
			Builder aBuilder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI);

			if(rawId==0)
			{
				aBuilder.withValueBackReference(
					android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0);
			}
			else
			{
				aBuilder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 
						rawId);
			}
			

			aBuilder.withValue( android.provider.ContactsContract.Data.MIMETYPE, 
					MimeType.photo_V2)
					.withValue( ContactsContract.Data.IS_SUPER_PRIMARY, 1)
					.withValue(Photo.PHOTO, photoData);


			operation = aBuilder.build();

			return operation;
		}
		
		if(dataState==DataStateType.Update)
		{
			Builder aBuilder =
				ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
							.withSelection(
								"_id = ?",
								new String[] {String.valueOf(this.id)})
					.withValue( android.provider.ContactsContract.Data.MIMETYPE, MimeType.photo_V2)
					.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
					.withValue(Photo.PHOTO,photoData);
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
	 * Returns the updated row count, 1 after an insert, or the delete count. It returns 0 when
	 * nothing was written or when an exception was caught and printed.
	 */
	public int save(final Context context)
	{
		try
		{
			if(dataState==DataStateType.Update || dataState==DataStateType.New)
			{
				ContentValues  values = new ContentValues();
				int photoRow = -1;
				// Matches the photo row of this raw contact; contactId is placed into the SQL text
				// and compared as a number.
				String where = android.provider.ContactsContract.Data.RAW_CONTACT_ID + " = "+ contactId +" AND "
				+ ContactsContract.Data.MIMETYPE + "=='" + MimeType.photo_V2 +"'";
				ContentResolver resolver =context.getContentResolver();
				Cursor  cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
			
				final int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
			
				// Only the first matching row is used. photoRow stays -1 when there is none, which
				// leads to an insert.
				if(cursor.moveToFirst())
				{
					photoRow = cursor.getInt(idIdx);
				}
				cursor.close();

				values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
				values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
				values.put(Photo.PHOTO, photoData);
				values.put(ContactsContract.Data.MIMETYPE,  MimeType.photo_V2);
				// For example, a found row with _id 42 is updated through the selection "_id =
				// 42".
				if(photoRow>=0)
				{
					return resolver.update(ContactsContract.Data.CONTENT_URI, values, 
							ContactsContract.Data._ID + " = " + photoRow, null);
				}
				else
				{
					final Uri uri = resolver.insert(ContactsContract.Data.CONTENT_URI, values);
					
					if (uri != null && uri != Uri.EMPTY)
						return 1;
				}
			}
			else if(dataState==DataStateType.Delete)
			{
				return delete(context);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		return 0;
	}
	
	/**
	 * Looks up the first photo row of contactId and deletes it by id. Returns the count removed,
	 * or 0 when no photo row exists or the delete throws.
	 */
	private int delete(final Context context)
	{
		int result=0;
		
		String where = android.provider.ContactsContract.Data.RAW_CONTACT_ID + " = "+ 
				contactId +" AND " + ContactsContract.Data.MIMETYPE + "=='" + 
				MimeType.photo_V2 +"'";
		
		ContentResolver resolver =context.getContentResolver();
		Cursor  cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
	
		final int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
	
		if(cursor.moveToFirst())
		{
			final int photoRow = cursor.getInt(idIdx);
			final Uri uri=ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoRow);
			try
			{
				if(uri!=Uri.EMPTY)
				{
					// The cursor is closed before the delete because the row id has already been
					// read from it.
					cursor.close();
					result = context.getContentResolver().delete(uri, null, null);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			cursor.close();
		}
		
		return result;
	}

}
