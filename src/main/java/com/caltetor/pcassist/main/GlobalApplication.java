/*
 * Stores the application context in a static field for getAppContext. At startup it also puts the
 * phone object from NdTelephonyManager into CommonConfig and sets PHONE_TYPE from it.
 */
package com.caltetor.pcassist.main;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.caltetor.pcassist.common.CommonConfig;
import com.caltetor.pcassist.phone.Iphone;
import com.caltetor.pcassist.phone.NdTelephonyManager;

public class GlobalApplication extends Application
{
    private static Context _context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        _context = getApplicationContext();
        // The phone class, chosen from the system properties, names the SIM column of SMS rows.
        Iphone phone = NdTelephonyManager.getInstance().Phone();
        CommonConfig.phone = phone;
        // PHONE_TYPE is 0 when smsMms() returns null and 1 otherwise.
        CommonConfig.PHONE_TYPE = phone.smsMms() == null ? 0 : 1;
        Log.v("pcassist", "start.......................");
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext()
    {
        return _context;
    }

}
