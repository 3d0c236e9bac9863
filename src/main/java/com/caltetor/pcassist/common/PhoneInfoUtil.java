/*
 * Static helpers that report device facts: SDK level, model and release, the telephony device id,
 * the serial property, whether root is present, and whether an installed app can be moved to
 * external storage. checkCanMove combines ApplicationInfo flags with install locations read by
 * reflection. It goes through getFlagForwardLock and getInstallLocation, and, when the app leaves
 * its location unspecified, through initLocation, which caches the system default in
 * mInstallLocation. The other methods are independent one-call lookups, and wakeScreen starts the
 * WakeLocker activity.
 */
package com.caltetor.pcassist.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.caltetor.pcassist.activity.WakeLocker;
import com.caltetor.pcassist.objects.SDKInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PhoneInfoUtil {
	public static int intLevel = 0;
	public static int intScale = 0;
	public static int screenOffTimeoutSet = 0;
	public static int screenOffTimeoutDB = 0;

    /**
     * Install location codes used by checkCanMove; -1 means no value was found.
     */
    public static final int INSTALL_LOCATION_UNSPECIFIED = -1;
    public static final int INSTALL_LOCATION_AUTO = 0;
    public static final int INSTALL_LOCATION_INTERNAL_ONLY = 1;
    public static final int INSTALL_LOCATION_PREFER_EXTERNAL = 2;

    /**
     * Cache of the system default install location; -1 means it has not been looked up yet, and
     * the first initLocation call replaces it.
     */
    public static int mInstallLocation = -1;

	public static SDKInfo getSDKVersion(Context context) {
		SDKInfo sdkInfo = new SDKInfo();

		sdkInfo.setSdk_int(Build.VERSION.SDK_INT);
		sdkInfo.setSdk_model(Build.MODEL);
		sdkInfo.setSdk_release(Build.VERSION.RELEASE);

		return sdkInfo;
	}

	/**
	 * Returns whatever TelephonyManager.getDeviceId gives; that call needs the phone-state
	 * permission.
	 */
	public static String getImei(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Returns the ro.serialno system property, read through the hidden SystemProperties class.
	 */
	public static String getANDROID_ID() {
		return SystemProperties.get("ro.serialno");
	}

	public static void wakeScreen(Context mContext) {
		Intent _nIntent = new Intent();
		// NEW_TASK is needed because the context passed in need not be an Activity.
		_nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_nIntent.setClass(mContext, WakeLocker.class);
		mContext.startActivity(_nIntent);
	}

	public static boolean isInstallSdcard(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	@SuppressLint("NewApi")
    public static boolean checkCanMove(PackageInfo pInfo)
    {
        ApplicationInfo info = pInfo.applicationInfo;

        // The checks run in a fixed order. Before Froyo nothing can move, and an app already on
        // external storage counts as movable. Forward-locked and system apps cannot move. After
        // that, the manifest install location decides: auto or prefer-external allows the move,
        // and internal-only denies it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
            return false;
        }
        if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
        {
            return true;
        }
        
        // Where the platform has no forward-lock flag, the mask is 0 and no app is forward-locked.
        int FORWARD_LOCK_MASK = getFlagForwardLock(info);
        int installLoc = getInstallLocation(pInfo);
        
        if ((info.flags & FORWARD_LOCK_MASK) != 0)
        {
            return false;
        }
        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
        {
            return false;
        }
        
        if (installLoc == INSTALL_LOCATION_PREFER_EXTERNAL
                || installLoc == INSTALL_LOCATION_AUTO)
        {
            return true;
        }
        else if (installLoc == INSTALL_LOCATION_UNSPECIFIED)
        {
            // With no manifest value the system default decides, and only prefer-external allows
            // the move; a system default of auto does not.
            initLocation();
            if (mInstallLocation == INSTALL_LOCATION_PREFER_EXTERNAL)
            {
                return true;
            }
        }
        return false;
    }
    
    public static int getFlagForwardLock(ApplicationInfo info)
    {
        int forwardLock = 0;
        try {
            // FLAG_FORWARD_LOCK is a static field, so getInt ignores the instance. On any failure
            // the result stays 0, which matches no flags.
            Field field = ApplicationInfo.class.
                    getDeclaredField("FLAG_FORWARD_LOCK");
            forwardLock = field.getInt(info);
        } catch(Exception e) {
            
        }
        return forwardLock;
    }
    
    public static int getInstallLocation(PackageInfo pInfo)
    {
        int installLoc = INSTALL_LOCATION_UNSPECIFIED;
        ApplicationInfo info = pInfo.applicationInfo;
        // The field is tried on ApplicationInfo first and then on PackageInfo; if neither exists,
        // the result stays -1 (unspecified).
        try {
            Field field = ApplicationInfo.class.
                    getDeclaredField("installLocation");
            installLoc = field.getInt(info);
        } catch (Exception e) {
            try {
                Field field = PackageInfo.class
                        .getDeclaredField("installLocation");
                installLoc = field.getInt(pInfo);
            } catch (Exception e3) {
                
            }
        }
        
        return installLoc;
    }
    
    public static void initLocation()
    {
        if(INSTALL_LOCATION_UNSPECIFIED == mInstallLocation)
        {
            // Set to AUTO before the lookup, so a failed lookup leaves AUTO and is not retried on
            // later calls, because the value is no longer -1.
            mInstallLocation = INSTALL_LOCATION_AUTO;
            
            Class<?> serviceManagerClass;
            try {
                // Reaches the package manager service through the hidden ServiceManager and
                // IPackageManager.Stub.asInterface, then calls its getInstallLocation, whose
                // result must be an Integer.
                serviceManagerClass = Class.forName("android.os.ServiceManager");
                Method method = serviceManagerClass.getMethod("getService", String.class);
                IBinder binder;
                binder = (IBinder) method.invoke(serviceManagerClass,
                        "package");
                Class<?> ipm = Class.forName("android.content.pm.IPackageManager$Stub");
                method = ipm.getMethod("asInterface", IBinder.class);
                Object paramObject = method.invoke(ipm, binder);
                method = paramObject.getClass().getMethod("getInstallLocation");
                Object defLocation = method.invoke(paramObject);
                mInstallLocation = ((Integer)defLocation).intValue();
            } catch (Exception e) {
                
            }
        }
    }
    
    public static boolean isRoot()
    {
        boolean res = false;
        String paths[] = { 
                "/sbin/", 
                "/system/bin/", 
                "/system/xbin/", 
                "/data/local/xbin/", 
                "/data/local/bin/", 
                "/system/sd/xbin/" 
        };
        
        // Reports root when a file named su exists in any listed directory. The search stops at
        // the first hit and checks only that the file exists, not that it runs.
        for (String father : paths) {
            File file = new File(father + "su");
            if (file.exists()) {
                res = true;
                break;
            }
        }
        return res;
    }
}
