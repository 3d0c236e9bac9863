/*
 * Stores network settings in one private SharedPreferences file: the broadcast address, a device
 * network key renewed daily, and string maps saved as Base64 of Java serialization. Every accessor
 * reaches the preferences through the application context.
 */
package com.caltetor.pcassist.networkUtil;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Base64;

import com.caltetor.pcassist.main.GlobalApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

public final class Setting {

    private static String prefName = "com.caltetor.net.k";
    /**
     * Preference key under which the partner map is stored; Responder looks up partner keys in it.
     */
    public static String PartnerKeyName="PartnerKey";
    /**
     * Where HELLO and EXIT go; runs and tests point it at this machine.
     */
    public static String BroadcastAddressName = "BroadcastAddress";

    /**
     * Defaults to the limited broadcast address when nothing is stored.
     */
    public static String getBroadcastAddress() {
        return GlobalApplication.getAppContext().getSharedPreferences(prefName, 0)
                .getString(BroadcastAddressName, "255.255.255.255");
    }



    /**
     * Returns the stored key, or makes and stores a new one when none exists or it is stale. Stale
     * means more than 24 hours (86,400,000 ms) since it was saved, or a save time in the future,
     * as after the clock moves back. Example: on first use t reads as 0, so the gap is far over a
     * day and a key is created.
     */
    public static String LoadNetKey() {
        SharedPreferences sharedPrefs = GlobalApplication.getAppContext().getSharedPreferences(prefName, 0);
        long currentTime = System.currentTimeMillis();
        long lastTime = sharedPrefs.getLong("t", 0);
        String k = sharedPrefs.getString("k", null);
        Boolean isExpire = ((currentTime - lastTime) >= 0 && (currentTime - lastTime) <= 24 * 60 * 60 * 1000) ? false : true;
        if (isExpire || k == null) {
            k = SocketUUID.randomUUID();
            saveNetKey(k);
        }
        return k;
    }
    @SuppressLint("CommitPrefEdits")
    public static void saveNetKey(String key) {
        long currentTime = System.currentTimeMillis();
        SharedPreferences sharedPrefs = GlobalApplication.getAppContext().getSharedPreferences(prefName, 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("k", key);
        editor.putLong("t", currentTime);
        // commit writes synchronously, so the key and its time are stored before the method
        // returns.
        editor.commit();
    }

    /**
     * Serializes the whole map with ObjectOutputStream and stores it as a Base64 string under key,
     * replacing what was there; an IOException leaves the old value in place.
     */
    public static void putMap(String key, HashMap<String, String> values) {
        ByteArrayOutputStream toByte = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(toByte);
            oos.writeObject(values);
            byte[] byteArray = toByte.toByteArray();
            // Flag 0 is Base64.DEFAULT, which adds line breaks, and getMap decodes with the same
            // flag.
            String mapBase64 = new String(Base64.encode(byteArray, 0));
            SharedPreferences sharedPrefs = GlobalApplication.getAppContext().getSharedPreferences(prefName, 0);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(key, mapBase64);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @SuppressWarnings("unchecked")
    public static HashMap<String, String> getMap(String key) {
        HashMap<String, String> rtnMap = new HashMap<String, String>();
        SharedPreferences preferences = GlobalApplication.getAppContext().getSharedPreferences(prefName, 0);
        String mapBase64 = preferences.getString(key, "");
        // An absent key makes getString return the default literal itself, so this reference
        // comparison is false and nothing is decoded.
        if (mapBase64 != "") {
            byte[] byteArray = mapBase64.getBytes();
            byte[] base64Bytes = Base64.decode(byteArray, 0);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(bais);
                rtnMap = (HashMap<String, String>) ois.readObject();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return rtnMap;
    }


}
