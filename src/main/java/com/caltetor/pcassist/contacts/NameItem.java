/*
 * Turns one structured-name record into a single ContentProviderOperation for a batch run against
 * the contacts Data table. getProviderOperation forces the New state when the id is 0. It then
 * builds an insert, an update selected by _id, or a delete selected by _id, depending on the data
 * state. A raw id of 0 makes the insert take its raw contact id from the result of operation 0 in
 * the same batch, so that batch must begin with the raw contact insert.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.provider.ContactsContract.CommonDataKinds;

public class NameItem 
{

	/**
	 * Raw contact id the name belongs to; 0 means the raw contact is created earlier in the same
	 * batch.
	 */
	private int  _rawid;
	private int  _id;
	private String _dispayName;
	private String _givenName;
	private String _famalyname;
	private int _dataState = DataStateType.New;
	private String _accountType;
	
	public String getAccountType() {
		return _accountType;
	}

	public void setAccountType(String _accountType) {
		this._accountType = _accountType;
	}
	
	public String getGivenName() {
		return _givenName;
	}

	public void setGivenName(String _givenName) {
		this._givenName = _givenName;
	}

	public String getDispayName() {
		return _dispayName;
	}

	public void setDispayName(String _dispayName) {
		this._dispayName = _dispayName;
	}

	public String getFamalyname() {
		return _famalyname;
	}

	public void setFamalyname(String _famalyname) {
		this._famalyname = _famalyname;
	}

	public int getID() {
		return _id;
	}

	public void setID(int _id) {
		this._id = _id;
	}
	
	public int getDataState() {
		return _dataState;
	}

	public void setDataState(int _dataState) {
		this._dataState = _dataState;
	}
	
	/**
	 * Returns null when the data state matches none of New, Update and Delete. Only given and
	 * family names are written; the display name and account type are never put into the
	 * operation.
	 */
	public ContentProviderOperation getProviderOperation()
	{
		ContentProviderOperation operation = null;
		
		if(_id==0)
		{
			_dataState=DataStateType.New;
		}

		if(_dataState==DataStateType.New)
		{
			Builder aBuilder = ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);

			if(_rawid==0)
			{
				// Back reference to index 0: the raw contact id is read from the result of the
				// first operation in the batch.
				aBuilder.withValueBackReference(
					android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0);
			}
			else
			{
				aBuilder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 
						_rawid);
			}
			
			aBuilder.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
					MimeType.name);
		
			aBuilder.withValue(
					CommonDataKinds.StructuredName.GIVEN_NAME, this._givenName);
			
			aBuilder.withValue(
					CommonDataKinds.StructuredName.FAMILY_NAME,this._famalyname);
			operation = aBuilder.build();

			return operation;
		}
		
		if(_dataState==DataStateType.Update)
		{
			// The update rewrites only the given and family names and leaves the MIME type and raw
			// contact as they are.
			Builder aBuilder =
				ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
							.withSelection(
								"_id=?",
								new String[] {String.valueOf(this._id)});

			aBuilder.withValue(
					CommonDataKinds.StructuredName.GIVEN_NAME, this._givenName);
			
			aBuilder.withValue(
					CommonDataKinds.StructuredName.FAMILY_NAME,this._famalyname);
			 
			 
			operation = aBuilder.build();

			return operation;
		}

		if(this._dataState==DataStateType.Delete)
		{
			Builder aBuilder =
				ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
								.withSelection("_id=?", new String[] {String.valueOf(_id)});
			operation = aBuilder.build();
		}

		return operation;
	}


	public int getRawID() {
		return _rawid;
	}

	public void setRawID(int _rawid) {
		this._rawid = _rawid;
	}
}
