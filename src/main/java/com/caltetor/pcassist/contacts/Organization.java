/*
 * Models one organization entry of a contact, with company, title, office location, type and
 * label, and persists it to the contacts Data table in two ways. getProviderOperation returns an
 * insert, update or delete operation for a batch the caller runs. That operation links to the raw
 * contact through rawID or, when rawID is 0, through a back reference to batch operation 0. save
 * and delete instead call the ContentResolver directly, and save uses contactId as the raw contact
 * id for inserts. In both paths an id of 0 means no row exists yet, and for stored rows the data
 * state picks between update and delete.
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
import android.util.Log;

public class Organization 
{
	/**
	 * Data-table row id; 0 marks an entry that is not yet stored, and both write paths insert in
	 * that case.
	 */
	private int id;
	private int rawID;
	private int type;
	private int dataState;
	private String typeLabel;
	private String organization;
	private String position;
	private String title;
	private long contactId;
	/**
	 * Only the batch operations write this to IS_PRIMARY; save leaves that column out.
	 */
	private int isPrimary;
	/**
	 * Sets the text fields to empty strings rather than null, with type 0 and the New state.
	 */
	public Organization()
	{
		id = 0;
		rawID = 0;
		type = 0;
		organization = "";
		position = "";
		title = "";
		dataState = DataStateType.New;
		contactId = 0;
		typeLabel = "";
		isPrimary = 0;
	} 
	
	public Organization(String org, String title)
	{
		id = 0;
		rawID = 0;
		type = 0;
		organization = org;
		position = "";
		this.title = title;
		dataState = DataStateType.New;
		contactId = 0;
		typeLabel = "";
		isPrimary = 0;
	}
	
	public int getId() { return id; }
	
	public void setRawID(final int val) { rawID = val; }
	
	public int getRawID() { return rawID; }
	
	public void setDataState(int val) { dataState = val; }
	
	public int getDataState() {return dataState; }
	
	public void setContactId(final long val) { contactId = val; }
	
	public void setId(final int val) { id = val; }
	
	public String getTypeLabel() {return typeLabel;}
	public void setTypeLabel(final String val) {typeLabel = val; }
	
	public String getOrganization() {return organization;}
	public void setOrganization(String organization) {this.organization = organization;}
	
	public void setPosition(final String val) { position = val; }
	public String getPosition() { return position; }
	

	public String getTitle() { return title; }

	public void setTitle(String title) {this.title = title;}
	
	public void setType(final int val) { type = val; }
	public int getType() {return type;}
	
	public ContentProviderOperation getProviderOperation()
	{
		ContentProviderOperation operation = null;
		
		// A zero id overrides the stored state, so an unsaved entry is always turned into an
		// insert.
		if(id==0)
		{
			dataState=DataStateType.New;
		}

		if(dataState==DataStateType.New)
		{
			Builder aBuilder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI);

			if(rawID==0)
			{
				// Index 0 of the batch is expected to be the raw contact insert, and its returned
				// id fills RAW_CONTACT_ID.
				aBuilder.withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID, 0);
			}
			else
			{
				aBuilder.withValue(ContactsContract.Data.RAW_CONTACT_ID, 
						rawID);
			}
			
			aBuilder.withValue( android.provider.ContactsContract.Data.MIMETYPE, 
					MimeType.organization)
					.withValue( CommonDataKinds.Organization.COMPANY, organization)
					.withValue( CommonDataKinds.Organization.TITLE,title )
					.withValue( CommonDataKinds.Organization.OFFICE_LOCATION, position )
					.withValue( CommonDataKinds.Organization.TYPE, type )
					.withValue(CommonDataKinds.Organization.IS_PRIMARY, isPrimary);
			// TYPE_CUSTOM is the only type whose LABEL is written. Other types keep their built-in
			// names.
			if(this.type==CommonDataKinds.Organization.TYPE_CUSTOM)
			{
				aBuilder.withValue(CommonDataKinds.Organization.LABEL, this.typeLabel);
			}

			operation = aBuilder.build();

			return operation;
		}
		
		if(dataState==DataStateType.Update)
		{ 
			// Selects the row by _id; the raw contact and MIME type are not rewritten.
			Builder aBuilder =
				ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
							.withSelection(
								"_id=?",
								new String[] {String.valueOf(this.id)})
					.withValue( CommonDataKinds.Organization.COMPANY, organization)
					.withValue( CommonDataKinds.Organization.TITLE,title )
					.withValue( CommonDataKinds.Organization.OFFICE_LOCATION, position )
					.withValue(CommonDataKinds.Organization.IS_PRIMARY, isPrimary)
					.withValue(CommonDataKinds.Organization.TYPE, type);
			if(this.type==CommonDataKinds.Organization.TYPE_CUSTOM)
			{
				aBuilder.withValue(CommonDataKinds.Organization.LABEL, this.typeLabel);
			}
			
			operation = aBuilder.build();
			return operation;
		}

		// Any other state leaves operation null, which the method then returns.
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
	 * Returns 1 after an insert, the number of rows changed by an update, and 0 for deletes,
	 * failures or an unmatched state. The insert writes contactId, so setContactId must run first.
	 */
	public int save(final Context context)
	{
		int result=0;
		Log.v("save org id", String.valueOf(this.id));
		if(this.id==0)
		{

			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
			values.put(ContactsContract.Data.MIMETYPE, 
					MimeType.organization);
			values.put(CommonDataKinds.Organization.COMPANY, organization);
			values.put(CommonDataKinds.Organization.TITLE, title);
			values.put(CommonDataKinds.Organization.OFFICE_LOCATION, position);
			values.put(CommonDataKinds.Organization.TYPE, type);
			if(this.type==CommonDataKinds.Organization.TYPE_CUSTOM)
			{
				values.put(CommonDataKinds.Organization.LABEL, this.typeLabel);
			}
			
			Uri uri=context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			Log.v("saveOrg",String.valueOf(uri));
			if(uri != null && Uri.EMPTY!=uri)
			{
				result=1;	
			}
		}
		else if(id>0 && DataStateType.Update==this.dataState)
		{
			final Uri uri=ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
			try
			{
				if(Uri.EMPTY!=uri)
				{
					final ContentValues values = new ContentValues();
					values.put(CommonDataKinds.Organization.COMPANY, organization);
					values.put(CommonDataKinds.Organization.TITLE, title);
					values.put(CommonDataKinds.Organization.OFFICE_LOCATION, position);
					values.put(CommonDataKinds.Organization.TYPE, type);
					// The update writes LABEL for every type, whereas the insert above writes it
					// only for TYPE_CUSTOM.
					values.put(CommonDataKinds.Organization.LABEL, this.typeLabel);
					result=context.getContentResolver().update(uri, values, null, null);
				}
			}
			catch(final Exception ex)
			{
				
			}
		}
		else if(id>0 && DataStateType.Delete==this.dataState)
		{
			this.delete(context);
		}

		return result;
	}
	
	/**
	 * Deletes by the row id appended to CONTENT_URI and returns the deleted count, or 0 when the
	 * resolver throws.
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

	public int getIsPrimary() {
		return isPrimary;
	}

	public void setIsPrimary(int isPrimary) {
		this.isPrimary = isPrimary;
	}
}
