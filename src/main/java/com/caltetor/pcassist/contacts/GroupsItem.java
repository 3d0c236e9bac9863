/*
 * Holds a contact group's id and title. Save inserts a new group with that title only when id is
 * 0, does nothing for any other id, and reports no result to the caller.
 */
package com.caltetor.pcassist.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.Groups;
import android.util.Log;

public class GroupsItem {
    int id = 0;
    String title = "";
    
    /**
     * Package-private, so only classes in this package create instances.
     */
    GroupsItem(){
        
    }
    
    public int Id() {
        return this.id;
    }
    
    public void setId(int val){
        this.id = val;
    }
    
    public String Title(){
        return this.title;
    }
    
    public void setTitle(String val){
        this.title = val;
    }
    
    public void Save(Context context){
        if (this.id == 0){
            ContentValues values = new ContentValues();
            values.put(Groups.TITLE, this.title);
            Uri uri = context.getContentResolver().insert(Groups.CONTENT_URI, values);
            Log.v("Group save uri", String.valueOf(uri));
        }
    }
}
