/*
 * Holds one start date of a contact and turns it into a single batch operation on the contacts
 * Data table. getProviderOperation chooses insert, update or delete from id and dataState. An id
 * of 0 always yields an insert, which is attached to rawID or, when rawID is 0, to the raw contact
 * created by the batch's first operation.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;

public final class ContactEvent {
    private int id = 0;
    private int rawID = 0;
    /**
     * Not initialised, so it starts at 0, which equals New.
     */
    private int dataState ;
    private String startDate;
    private long contactId;
    
    public ContentProviderOperation getProviderOperation(){
        if (getId() == 0){
            setDataState(DataStateType.New);
        }

        ContentProviderOperation operation = null;
        if (getDataState() == DataStateType.New){
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);

            // Without a raw contact id, refer to the raw contact inserted by the first operation of the batch
            if (getRawID() == 0){
                builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            }
            else{
                builder.withValue(Data.RAW_CONTACT_ID, getRawID());
            }
            
            builder
                .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                .withValue(Event.START_DATE, startDate);
            operation = builder.build();
        } else if (getDataState() == DataStateType.Update){
            ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(Data.CONTENT_URI)
                .withSelection(Data._ID + "=?", new String[]{String.valueOf(getId())});            
            // An update rewrites only START_DATE of the row whose _ID is id.
            builder.withValue(Event.START_DATE, startDate);
            
            operation = builder.build();
        } else if (getDataState() == DataStateType.Delete){
            operation = ContentProviderOperation
                    .newDelete(Data.CONTENT_URI)
            .withSelection(Data._ID + "=?", new String[]{ String.valueOf(getId())}).build();
        }
        // Null for NoChanaged or any state outside New, Update and Delete.
        return operation;  
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public int getRawID() {
        return rawID;
    }

    public void setRawID(int rawID) {
        this.rawID = rawID;
    }

    public int getDataState() {
        return dataState;
    }

    public void setDataState(int dataState) {
        this.dataState = dataState;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    
}
