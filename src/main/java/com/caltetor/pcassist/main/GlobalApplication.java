package com.caltetor.pcassist.main;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class GlobalApplication extends Application
{
    /**
     * Set in onCreate. getAppContext returns null if called before the application is created.
     */
    private static Context _context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        _context = getApplicationContext();
        Log.v("pcassist", "start.......................");
    }

    public static Context getAppContext()
    {
        return _context;
    }

}
