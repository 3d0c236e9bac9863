/*
 * Represents one contact note and offers two ways to persist it. getProviderOperation builds a
 * batch operation, while save and delete write through the ContentResolver at once. Both paths
 * treat id 0 as a note with no row yet. The batch path links to the raw contact through rawID,
 * where 0 means a back reference to operation 0. save instead uses contactId as the raw contact
 * id, so each path needs its own setter called first.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;

public class NoteItem
{
	/**
	 * Data-table row id of the note; 0 means the note has not been stored.
	 */
	private int id;
	private long rawID;
	private long contactId;
	private int dataState;
	private String note;
	
	public NoteItem(String value)
	{
		dataState = DataStateType.New;
		id = 0;
		contactId = 0;
		rawID = 0;
		note = value;
	}
	
	public int getId() {return id;}
	public void setContactId(final long val) { contactId = val; }
	public void setRawID(final long val) {rawID = val;}
	public long getRawID() {return rawID;}
	public void setId(final int val) {id = val;}
	public void setDataState(int val) {dataState = val; }
	public int getDataState() {return dataState;}
	
	public String getNote() {return note;}
	public void setNote(final String val) {note = val;}
	
	public ContentProviderOperation getProviderOperation() 
	{
		ContentProviderOperation operation = null;
		// An id of 0 overrides any state set earlier, because a row that does not exist can only
		// be inserted.
		if(id==0)
		{
			dataState = DataStateType.New;
		}
		
		if(dataState==DataStateType.New)
		{
			Builder aBuilder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI);

			if(rawID==0)
			{
				// Back reference to operation 0 of the batch, whose result supplies the raw
				// contact id.
				aBuilder.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0);
			}
			else
			{
				aBuilder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 
						rawID);
			}
			aBuilder.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
					MimeType.note).withValue(Note.NOTE, note);
			
			operation = aBuilder.build();

			return operation;
		}
		
		if(dataState==DataStateType.Update)
		{
			Builder aBuilder =
				ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
							.withSelection(
								"_id=?",
								new String[] {String.valueOf(this.id)});

			aBuilder.withValue(Note.NOTE, note);
			
			operation = aBuilder.build();

			return operation;
		}

		if(this.dataState==DataStateType.Delete)
		{
			Builder aBuilder =
				ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
								.withSelection("_id=?", new String[] {String.valueOf(this.id)});
			operation = aBuilder.build();
		}

		// Null is returned when the state is none of New, Update or Delete.
		return operation;
	}
	
	/**
	 * Returns 1 for an inserted row, the row count for an update, and 0 for a delete, a failure or
	 * an unmatched state. The id alone decides an insert here; the state is not reset as in
	 * getProviderOperation.
	 */
	public int save(final Context context)
	{
		int result=0;
		if(this.id==0) 
		{
			ContentValues noteValues = new ContentValues();
			noteValues.clear();
			noteValues.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
			noteValues.put(ContactsContract.Data.MIMETYPE, 
					MimeType.note);
			noteValues.put(Note.NOTE, note);

			final Uri noteUri=context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, noteValues);
			if(noteUri != null && Uri.EMPTY!=noteUri)
			{
				result=1;
			}
		}
		else if(id>0 && DataStateType.Update==this.dataState)
		{
			try
			{
				final Uri noteUri=ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
				if(Uri.EMPTY!=noteUri)
				{
					ContentValues values = new ContentValues();
					values.put(Note.NOTE, note);
					
					result=context.getContentResolver().update(noteUri, values, null, null);
				}
			}
			catch(final Exception ex)
			{
				
			}
		}
		else if(id>0 &&  DataStateType.Delete==this.dataState)
		{
			this.delete(context);
		}

		return result;
	}
	
	/**
	 * Removes the row at CONTENT_URI plus id and returns how many rows were deleted; an exception
	 * from the resolver gives 0.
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
