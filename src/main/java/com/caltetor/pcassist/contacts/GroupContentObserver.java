package com.caltetor.pcassist.contacts;

import android.database.ContentObserver;
import android.os.Handler;

import com.caltetor.pcassist.networkUtil.PcPersistentConnect;

import java.io.IOException;

/**
 * Tells the PC (code 16) when the contact groups change.
 */
public class GroupContentObserver extends ContentObserver {
    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public GroupContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        sendNotify();
    }

    /**
     * Sends code 16 on the persistent connection. An IOException is printed and dropped.
     */
    public void sendNotify(){
        try {
            PcPersistentConnect.getInstance().sendNotify(16);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
