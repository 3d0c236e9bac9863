/*
 * Holds one postal address of a contact and writes it to the Android contacts provider in two
 * ways. getProviderOperation returns a single insert, update or delete for a caller's batch, while
 * save and delete run directly against the content resolver. Both ways choose their action from id
 * and dataState, and id 0 always means a new row. The batch path links a new row through rawID and
 * save links it through contactId, so callers must set whichever field their path reads. toString
 * gives a display form and prefers a preset one-line string over the parts.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.util.Log;

public class Address {
	/**
	 * Row id of this address in the Data table; 0 marks an address not yet stored.
	 */
	private int id ;
	private String poBox = "";
	private String street = "";
	private String city = "";
	private String state = "";
	private String postalCode = "";
	private String country = "";
	private String typeLabel ;
	private int type;
	/**
	 * Preset display text, set only by the two-argument constructor; when it is non-empty,
	 * toString returns it instead of the parts.
	 */
	private String asString = "";
	/**
	 * Raw contact that the batch insert attaches to; 0 makes the insert point at the first result
	 * of the same batch.
	 */
	private long rawID;
	/**
	 * Raw contact id that save writes as RAW_CONTACT_ID when inserting.
	 */
	private long contactId = 0;
	/**
	 * Defaults to New; the action methods compare it against the DataStateType values.
	 */
	private int dataState = DataStateType.New;

    public int getId(){
        return this.id;
    }

    public void setContactId(long val){
        this.contactId = val;
    }
    
    public void setId(int val){
        this.id = val;
    }

    public void setDataState(int state){
        this.dataState = state;
    }

    public int getDataState(){
        return this.dataState;
    }

	public String getTypeLabel(){
        return this.typeLabel;
    }

    public void setTypeLabel(String val){
        this.typeLabel = val;
    }

    public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

    public String getPoBox() {
        return this.poBox;
    }

    public void setPoBox(String poBox) {
        this.poBox = poBox;
    }

    public String getStreet() {
        return this.street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

	/**
	 * Leaves the parts empty, so the address is shown through asString, and the provider methods
	 * write those empty parts.
	 */
	public Address(String asString, int type){
		this.asString = asString;
		this.type = type;
	}

	/**
	 * Leaves asString empty, so toString assembles the parts.
	 */
	public Address(String poBox, String street, String city, String state, String postal, String country, int type){
		this.setPoBox(poBox);
		this.setStreet(street);
		this.setCity(city);
		this.setState(state);
		this.setPostalCode(postal);
		this.setCountry(country);
		this.setType(type);
	}
	
	@Override
	public String toString(){
		String addr = "";
		if (this.asString.length() > 0){
			addr = this.asString;
		}
		else
		{
			// Only null parts are skipped, so empty parts still add their separators. Example:
			// with parts "", "1 Main St", "Springfield", "IL", "62701", "USA" the result is "\n1
			// Main St\nSpringfield, IL 62701 USA".
			if (this.getPoBox() != null){
				addr = addr + this.getPoBox() + "\n";
			}
			if (this.getStreet() != null){
				addr = addr + this.getStreet() + "\n";
			}
			if (this.getCity() != null){
				addr = addr + this.getCity() + ", ";
			}
			if (this.getState() != null){
				addr = addr + this.getState() + " ";
			}
			if (this.getPostalCode() != null){
				addr = addr + this.getPostalCode() + " ";
			}
			if (this.getCountry() != null){
				addr = addr + this.getCountry();
			}
		}
		return addr;
	}
	
	public ContentProviderOperation getProviderOperation(){
		// An unsaved address can only be inserted, whatever state was set.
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
			  	.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
			  	.withValue(StructuredPostal.POBOX, this.getPoBox())
		        .withValue(StructuredPostal.STREET, this.getStreet())
		        .withValue(StructuredPostal.CITY, this.getCity())
		        .withValue(StructuredPostal.REGION, this.getState())
		        .withValue(StructuredPostal.POSTCODE, this.getPostalCode())
		        .withValue(StructuredPostal.COUNTRY, this.getCountry())
                .withValue(Data.DATA2, this.getType());
            // DATA3 holds the custom label and is written only for TYPE_CUSTOM, so other types get
            // no label from this call.
            if (this.getType() == StructuredPostal.TYPE_CUSTOM){
                builder.withValue(Data.DATA3, this.getTypeLabel());
            }
			operation = builder.build();
		} else if (this.dataState == DataStateType.Update){
			ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(Data.CONTENT_URI)
				.withSelection(Data._ID + "=?", new String[]{String.valueOf(this.id)});
			builder.withValue(StructuredPostal.POBOX, this.getPoBox()).withValue(StructuredPostal.STREET, this.getStreet())
				.withValue(StructuredPostal.CITY, this.getCity())
	            .withValue(StructuredPostal.REGION, this.getState())
	            .withValue(StructuredPostal.POSTCODE, this.getPostalCode())
	            .withValue(StructuredPostal.COUNTRY, this.getCountry())
	            .withValue(Data.DATA2, this.getType());
			
			if (this.getType() == StructuredPostal.TYPE_CUSTOM){
				builder.withValue(Data.DATA3, this.getTypeLabel());
			}
			operation = builder.build();
		} else if (this.dataState == DataStateType.Delete){
			operation = ContentProviderOperation
					.newDelete(Data.CONTENT_URI)
					.withSelection(Data._ID + "=?", new String[]{ String.valueOf(id)}).build();
		}
		// Null when dataState is NoChanaged or any value outside New, Update and Delete, so an
		// unchanged address yields no operation.
		return operation;
	}
	
	/**
	 * Unlike getProviderOperation, save inserts when id is 0 whatever dataState says. It returns 1
	 * for a successful insert, the updated row count for an update, and 0 otherwise, including the
	 * delete path, which drops the count from delete.
	 */
	public int save(Context context){
	    Log.v("save address", String.valueOf(postalCode));
	    int result = 0;
		Uri uri = Uri.EMPTY;
		if (id == 0){
		    ContentValues values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, this.contactId);
			values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			values.put(StructuredPostal.POBOX, this.poBox);
	        values.put(StructuredPostal.STREET, this.street);
	        values.put(StructuredPostal.CITY, this.city);
	        values.put(StructuredPostal.REGION, this.state);
	        values.put(StructuredPostal.POSTCODE, this.postalCode);
	        Log.v("save address postalcode", String.valueOf(postalCode));
            values.put(StructuredPostal.COUNTRY, this.country);
	        values.put(Data.DATA2, this.type);
	        if (type == StructuredPostal.TYPE_CUSTOM){
	            values.put(Data.DATA3, this.typeLabel);
	        }

	        // A null or empty Uri from insert leaves result at 0.
	        uri = context.getContentResolver().insert(Data.CONTENT_URI, values);
			if (uri != null && Uri.EMPTY != uri){
				result = 1;
			}
		}else if (id > 0 && dataState == DataStateType.Update){
			uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
			// Any exception from the update is swallowed, which leaves result at 0.
			try{
			    if (Uri.EMPTY != uri){
					ContentValues values = new ContentValues();

			        values.put(StructuredPostal.POBOX, this.poBox);
			        values.put(StructuredPostal.STREET, this.street);
			        values.put(StructuredPostal.CITY, this.city);
			        values.put(StructuredPostal.REGION, this.state);
			        values.put(StructuredPostal.POSTCODE, this.postalCode);
			        values.put(StructuredPostal.COUNTRY, this.country);
			        values.put(Data.DATA2, this.type);
			        if (type == StructuredPostal.TYPE_CUSTOM){
                        values.put(Data.DATA3, this.typeLabel);
			        }

			        result = context.getContentResolver().update(uri, values, null, null);
			    }
			}catch(Exception e){}
		} else if (id > 0 && DataStateType.Delete == dataState){
		    Log.v("delect address", "start");
			this.delete(context);
		}
		return result;
	}
	
	/**
	 * Removes the Data row whose _ID is id and returns the number of rows removed, or 0 when the
	 * resolver throws.
	 */
	public int delete(Context context){
	    int result = 0;
		Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
		try{
		    if (uri != Uri.EMPTY){
				result = context.getContentResolver().delete(uri, null, null);
			}
		}catch(Exception e){
			
		}
		return result;
	}

    public long getRawID() {
        return rawID;
    }

    public void setRawID(long rawID) {
        this.rawID = rawID;
    }	
}
