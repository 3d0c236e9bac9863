/*
 * Holds one email address of a contact and writes it to the contacts Data table, either as one
 * operation for a caller's batch through getProviderOperation or directly through save and delete.
 * An id of 0 means an unsaved row: the batch path then always inserts and links the row through
 * rawID, while save inserts and links it through contactId. is_super_primary is written only by
 * save and never by the batch operation.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.util.Log;

public class EmailItem {
	private int id = 0;
	private String address;
	private int rawID = 0;
    private String typeLabel;
    private int type;
    /**
     * Not initialised, so it starts at 0, which equals New.
     */
    private int dataState;
    private long contactId;
    /**
     * save stores this as a string in IS_SUPER_PRIMARY; getProviderOperation leaves that column
     * out.
     */
    private int is_super_primary;

    public EmailItem(String address, int type){
		super();
		this.address = address;
		this.type = type;
	}

    public void setId(int val){
        this.id = val;
    }

    public int getId(){
        return this.id;
    }

    public void setContactId(long val){
        this.contactId = val;
    }

    public void setDataState(int state){
        this.dataState = state;
    }
    
    public void setIsSuperPrimary(int isSuperPrimary){
        this.is_super_primary = isSuperPrimary;
    }

    public int getIsSuperPrimary(){
        return this.is_super_primary;
    }

    public int getDataState(){
        return this.dataState;
    }

	public void setTypeLabel(String val){
        this.typeLabel = val;
    }

    public String getTypeLabel(){
        return this.typeLabel;
    }

    public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public ContentProviderOperation getProviderOperation(){
		if (id == 0){
            this.dataState = DataStateType.New;
        }

        ContentProviderOperation operation = null;
		if (this.dataState == DataStateType.New){
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);

			// Without a raw contact id, refer to the raw contact inserted by the first operation of the batch
			if (this.rawID == 0){
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			}
			else{
				builder.withValue(Data.RAW_CONTACT_ID, rawID);
			}
			builder
			  	.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
			  	.withValue(Email.DATA, this.getAddress())
		        .withValue(Email.TYPE, this.getType());
            // The label column is written only for TYPE_CUSTOM, on both insert and update.
            if (this.getType() == Email.TYPE_CUSTOM){
                builder.withValue(Email.LABEL, this.typeLabel);
            }
			operation = builder.build();
		} else if (this.dataState == DataStateType.Update){
			ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(Data.CONTENT_URI)
				.withSelection(Data._ID + "=?", new String[]{String.valueOf(this.id)});
			// The update selects the row by _ID and rewrites only the address, the type and, for a
			// custom type, the label.
			builder.withValue(Email.DATA, this.getAddress())
				.withValue(Email.TYPE, this.getType());
			if (this.getType() == Email.TYPE_CUSTOM){
	        	builder.withValue(Email.LABEL, this.typeLabel);
	        }
			operation = builder.build();
		} else if (this.dataState == DataStateType.Delete){
			operation = ContentProviderOperation
					.newDelete(Data.CONTENT_URI)
					.withSelection(Data._ID + "=?", new String[]{ String.valueOf(id)}).build();
		}
		// Null when dataState is outside New, Update and Delete, such as NoChanaged.
		return operation; 
	}
	
	/**
	 * Returns 1 when an insert yields a non-null, non-empty Uri and the updated row count for an
	 * update. It returns 0 for failures, for unchanged items and for the delete path, whose count
	 * from delete is dropped.
	 */
	public int save(Context context){
		int result = 0;
		Uri uri = Uri.EMPTY;
		if (id == 0){
			ContentValues values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, contactId);
			values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
	        values.put(Email.DATA, this.address);
	        values.put(Email.TYPE, this.type);
	        values.put(Email.IS_SUPER_PRIMARY, String.valueOf(is_super_primary));
	        if (type == Email.TYPE_CUSTOM){
	            values.put(Email.LABEL, this.typeLabel);
	        }
	        uri = context.getContentResolver().insert(Data.CONTENT_URI, values);
	        Log.v("Insert Email uri", String.valueOf(uri));
			if (uri != null && Uri.EMPTY != uri){
				result = 1;
			}
		}else if (id > 0 && dataState == DataStateType.Update){
			uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
			// Exceptions from update are swallowed and leave result at 0.
			try{
			    if (Uri.EMPTY != uri){
			    	Log.v("save Email uri", uri.toString());
					ContentValues values = new ContentValues();
			        values.put(Email.DATA, this.address);
			        values.put(Email.TYPE, this.type);
			        // Here the label is written for every type, while the insert and batch paths
			        // write it only for TYPE_CUSTOM.
			        values.put(Email.LABEL, this.typeLabel);
		            values.put(Email.IS_SUPER_PRIMARY, String.valueOf(is_super_primary));
					result = context.getContentResolver().update(uri, values, null, null);
			    }
			}catch(Exception e){}
		} else if (id > 0 && dataState == DataStateType.Delete){
			this.delete(context);
		}
		return result;
		
	}
	
	/**
	 * Deletes the Data row whose _ID is id and returns the number of rows removed, or 0 if the
	 * resolver throws.
	 */
	public int delete(Context context){
	    int result = 0;
		Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
		try{
		    if (uri != Uri.EMPTY){
				result = context.getContentResolver().delete(uri, null, null);
			}
		}catch(Exception e){}
		return result;
	}

    public int getRawID() {
        return rawID;
    }

    public void setRawID(int rawID) {
        this.rawID = rawID;
    }	
}
