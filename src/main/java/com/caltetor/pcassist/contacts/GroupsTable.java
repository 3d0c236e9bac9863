/*
 * Holds a contact group's id, title and data state and applies them to the Groups table in one
 * Save call. An id of 0 inserts a group with the title, and a positive id with state Update
 * renames it. A positive id with state Delete first removes, in one batch, every membership row
 * that points at the group, and only then deletes the group row. Save returns the number of rows
 * updated or deleted, and 0 for an insert, an unchanged item or any failure.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import java.util.ArrayList;

public class GroupsTable {

    private long id;
    private String title;
    /**
     * Not initialised, so it starts at 0, which equals New; for a stored group only Update and
     * Delete lead to any action.
     */
    private int dataState;
    
    public long Id() {
        return this.id;
    }
    
    public void setId(long val){
        this.id = val;
    }
    
    public String Title(){
        return this.title;
    }
    
    public void setTitle(String val){
        this.title = val;
    }

    public int DataState() {
        return this.dataState;
    }

    public void setDataState(int val){
        this.dataState = val;
    }
    
    public int Save(Context context){
        if (this.id == 0){
            ContentValues values = new ContentValues();
            values.put(Groups.TITLE, this.title);
            Uri uri = context.getContentResolver().insert(Groups.CONTENT_URI, values);
            // The insert Uri is only logged, so this path returns 0 whether or not the insert
            // worked.
            Log.v("Group save uri", String.valueOf(uri));
            if (Uri.EMPTY == uri){}
        } else if (id > 0 && dataState == DataStateType.Update) {
            Log.v("update group", "start start start");
            Uri uri = ContentUris.withAppendedId(Groups.CONTENT_URI, id);
            Log.v("update group uri", uri.toString());
            try {
                if (uri != Uri.EMPTY) {
                    ContentValues values = new ContentValues();
                    values.put(Groups.TITLE, this.title);
                    // Returns the number of group rows renamed; an exception falls through to the
                    // final return of 0.
                    return context.getContentResolver().update(uri, values, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id > 0 && dataState == DataStateType.Delete){
            Log.v("delectGroup", "start start start");
            ArrayList<ContentProviderOperation> operationlist = new ArrayList<ContentProviderOperation>();
            
            // Remove the group-membership rows of this group before deleting the group itself
            operationlist.add(ContentProviderOperation
                .newDelete(Data.CONTENT_URI)
                .withSelection(Data.MIMETYPE + "=? AND " + Data.DATA1 + "=?", new String[]{
                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id)}).build());
            
            try {
                // The batch matches GroupMembership rows whose DATA1, the group row id column,
                // equals id. applyBatch returns one result per operation, so with this single
                // delete rs has length 1 whenever the batch runs without throwing.
                ContentProviderResult[] rs = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationlist);
                if (rs.length > 0) {
                    Uri uri = ContentUris.withAppendedId(Groups.CONTENT_URI, id);
                    try {
                        if (uri != Uri.EMPTY) {
                            Log.v("deleteGroupinfo", uri.toString());
                            // Returns the number of group rows deleted; a failure here is
                            // swallowed and ends at the return of 0.
                            return context.getContentResolver().delete(uri, null, null);
                        }
                    } catch (Exception e) {}
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
