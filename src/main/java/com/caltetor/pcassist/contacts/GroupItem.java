/*
 * Holds one group membership of a contact and saves it straight to the contacts provider. save
 * reads id, dataState and type together. A new item either first inserts a group titled label and
 * then a GroupMembership row pointing at it, or inserts only the membership row for an existing
 * group. An item with a positive id and state Delete removes its Data row. The contact link comes
 * from contactId, which is written as the raw contact id.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.util.Log;

public class GroupItem {
    /**
     * Data-table row id of the membership; 0 until stored, and delete uses it as the row to
     * remove.
     */
    private long id;
    private long contactId = 0;
    private int dataState = DataStateType.New;
    /**
     * Doubles as the group row id for a new membership; 0 makes save create a new group from
     * label.
     */
    private int type;
    private String label;

    public GroupItem(){
        id = 0;
    }

    public void setId(long val){
        this.id = val;
    }

    public long getId(){
        return this.id;
    }

    public void setContactId(long val){
        this.contactId = val;
    }
    
    public long getContactId() {
        return contactId;
    }

    public void setDataState(int state){
        this.dataState = state;
    }

    public int getDataState(){
        return this.dataState;
    }

    public int getType() {
        return this.type;
    }
    public void setType(int val){
        this.type = val;
    }

    public void setLabel(String val){
        this.label = val;
    }

    public String getLabel(){
        return this.label;
    }

    /**
     * Returns 0 only when an insert fails. Every other path returns 1, including
     * deletes and states that do nothing.
     */
    public int save(Context context){
        Log.v("group save", "start start");
        // A new item that names no group (type 0) first creates a group titled with label, then
        // links contactId to it; one that names a group links contactId to the group whose row id is type.
        if (id == 0 && dataState == DataStateType.New && type == 0){
            ContentValues values = new ContentValues();
            values.put(Groups.TITLE, this.label);
            Uri uri = context.getContentResolver().insert(Groups.CONTENT_URI, values);
            Log.v("Group save uri", String.valueOf(uri));
            if (uri == null || Uri.EMPTY == uri){
                return 0;
            }
            // The new group's row id is the last path segment of the Uri that insert returns.
            long dataid = ContentUris.parseId(uri);

            ContentValues dataValues = new ContentValues();
            dataValues.put(GroupMembership.RAW_CONTACT_ID, this.contactId);
            dataValues.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            dataValues.put(GroupMembership.GROUP_ROW_ID, dataid);

            Uri dataUri = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, dataValues);
            if (dataUri == null || dataUri == Uri.EMPTY){
                return 0;
            }
        } else if (id == 0 && dataState == DataStateType.New){
            ContentValues dataValues = new ContentValues();
            Log.v("group id", String.valueOf(contactId));
            dataValues.put(GroupMembership.RAW_CONTACT_ID, this.contactId);
            dataValues.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            Log.v("group type", String.valueOf(this.type));
            // Example: type 5 links contactId to the group whose _ID is 5.
            dataValues.put(GroupMembership.GROUP_ROW_ID, this.type);

            Uri dataUri = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, dataValues);
            if (dataUri == null || dataUri == Uri.EMPTY){
                return  0;
            }
        } else if (id > 0 && DataStateType.Delete == dataState){
            // The count from delete is not used, so this path still returns 1.
            this.delete(context);
        }
        return 1;
    }

    /**
     * Removes the Data row whose _ID is id, which is the membership row and not the group. Returns
     * the number of rows removed, or 0 if the resolver throws.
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
}
