/*
 * Implements the Iphone interface for dual-SIM devices that expose a second telephony service
 * named "phone2" and a separate SMS manager class for the second SIM. Slot 0 always goes through
 * the standard TelephonyManager and SmsManager. Slot 1 is reached by reflection on the "phone2"
 * service object and on one of two secondary SMS manager class names. Before sending on slot 1,
 * the code checks that the second SIM is ready and otherwise sends from slot 0. Dual-SIM support
 * is reported unconditionally.
 */
package com.caltetor.pcassist.phone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.caltetor.pcassist.main.GlobalApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class motoPhone implements Iphone {
	String sim1Standard;
	String sim2Standard;
	/**
	 * The suffix is the construction time in milliseconds, so each instance gets its own action
	 * strings.
	 */
	String SENT = "SMS_SENT" + System.currentTimeMillis();
	String DELIVERED = "SMS_DELIVERED" + System.currentTimeMillis();
	/**
	 * Captured once when the class loads, and holds the platform API level.
	 */
	public  static int rom= Build.VERSION.SDK_INT;
	Boolean isDualSim=false;
	@Override
	public void Call(int sim, String number, Context context) {
		
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));

			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Slot 1 tags the call with "GSM" and slot 0 with "CDMA", while any other value adds
			// no extra.
			if (sim == 1){
				callIntent.putExtra("phone", "GSM");
			} else if (sim == 0) {
				callIntent.putExtra("phone", "CDMA");
			} 

			context.startActivity(callIntent);
		
	}

	@Override
	public String callLogs() {
		return "network";
	}

	@Override
	public boolean isSmsInsertDB() {
		return true;
	}
	@Override
	public void sendSms(int sim, String address, String body, Context context,
			PendingIntent sentPI, PendingIntent deliveredPI) {
		// Fall back to the first SIM when the second one is unavailable or not ready
		if(sim==1){
			try {
				// When the "phone2" service is missing, phone2 is null and getClass throws, and
				// the catch below then switches to slot 0.
				Object phone2 = context.getSystemService("phone2");
				Class<?> class2 = phone2.getClass();
				// A second SIM that is present but not ready also falls back to slot 0.
				if(getSim2State()!=TelephonyManager.SIM_STATE_READY)
					sim=0;
			} catch (Exception e) {
				sim=0;
			}
			
			
		}
		try {
			Class<?> smsManagerClass;
			try {
				if(sim==1){
					try {
						// Two package names are tried for the secondary manager, and if both are
						// missing the exception reaches the catch further down.
						smsManagerClass = Class.forName("com.motorola.telephony.SecondarySmsManager");
					} catch (Exception e) {
						smsManagerClass = Class.forName("com.motorola.android.telephony.SecondarySmsManager");
					}
					Method getDefaultMethod = smsManagerClass.getMethod("getDefault");
					Method sendTextMessage = smsManagerClass.getMethod("sendTextMessage", String.class,String.class,String.class,PendingIntent.class,PendingIntent.class);
					// getDefault is static, so invoke receives null as its target.
					sendTextMessage.invoke(getDefaultMethod.invoke(null), address,null,body,sentPI,deliveredPI);
				}else{
					try {
						// Slot 0 uses the platform manager directly, and its failures are
						// swallowed here, so they never reach the fallback below.
						SmsManager smsManager = SmsManager.getDefault();
						smsManager.sendTextMessage(address, null, body, sentPI, deliveredPI);
					} catch (Exception e) {
					}
					
				}
				
			} catch (Exception e) {
				// Fallback when the slot 1 path throws: it looks for a getDefault(boolean)
				// overload on SmsManager and calls it with false. If that overload is absent, the
				// exception goes to the outermost catch, which only prints it.
				smsManagerClass = SmsManager.class;
				Method getDefaultMethod = smsManagerClass.getMethod("getDefault",boolean.class);		
				Method sendTextMessage = smsManagerClass.getMethod("sendTextMessage", String.class,String.class,String.class,PendingIntent.class,PendingIntent.class);
				sendTextMessage.invoke(getDefaultMethod.invoke(null,false), address,null,body,sentPI,deliveredPI);
				
			}
			
		} catch (Exception e) {
				e.printStackTrace();

		}
	}

	@Override
	public String smsMms() {
		return "mode";
	}
	
	/**
	 * Sets sim1Standard from the primary SIM: "none" unless the SIM is ready, otherwise "CDMA" or
	 * "GSM" according to the phone type.
	 */
	public void getCardInfo(Context con){
		TelephonyManager teleManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);

		if (teleManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
			sim1Standard = "none";
		} else if (teleManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			sim1Standard = "CDMA";
		} else {
			sim1Standard = "GSM";
		}
	}
	/**
	 * Returns the phone type of slot 0 from TelephonyManager, or of slot 1 by reflection on the
	 * "phone2" service. A missing service, any other index or a reflection error yields 0.
	 */
	private int getSimType(int simId){

		Context mContext = GlobalApplication.getAppContext();
		int type = 0;

		if (simId == 0) {

			TelephonyManager teleManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			type = teleManager.getPhoneType();
		}else if(simId == 1){
			Object phone2 = mContext.getSystemService("phone2");
			if (phone2 == null)
				return type;
			Class<?> class2 = phone2.getClass();
			Method method;
			try {
				method = class2.getMethod("getPhoneType");
				type = (Integer) method.invoke(phone2);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return type;
	}

	/**
	 * Returns the SIM state in the same way as getSimType, with 0 when slot 1's service is
	 * missing, the index is neither 0 nor 1, or reflection fails.
	 */
	private int getSimState(int simId){
		Context mContext = GlobalApplication.getAppContext();

		int simState = 0;

		if (simId == 0) {

			TelephonyManager teleManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			simState = teleManager.getSimState();
		}else if(simId == 1){
			Object phone2 = mContext.getSystemService("phone2");
			if (phone2 == null)
				return simState;
			Class<?> class2 = phone2.getClass();
			Method method;
			try {
				method = class2.getMethod("getSimState");
				simState = (Integer) method.invoke(phone2);			
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}


		return simState;
	}

	@Override
	public int getPhone1Type() {
		return getSimType(0);

	}

	@Override
	public int getPhone2Type() {
		return getSimType(1);
	}


	@Override
	public boolean getIsDualSim() {
		return true;
	}

	@Override
	public int getSim1State() {
		return getSimState(0);
	}

	@Override
	public int getSim2State() {
		return getSimState(1);
	}
}
