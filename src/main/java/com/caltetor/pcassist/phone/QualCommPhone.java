/*
 * Implements the Iphone interface for dual-SIM devices that provide the MSimSmsManager and
 * MSimTelephonyManager classes. It reaches both classes only through reflection, so this class
 * still loads on devices where they are absent. Per-slot queries pass slot index 0 or 1 to the
 * multi-SIM manager, which is fetched with getSystemService("phone_msim"). Any failure in those
 * queries falls back to 0 or false. Sending splits the body into parts and hands them to the
 * multipart send together with the chosen subscription. No state is kept between calls, and each
 * method looks everything up again from the application context.
 */
package com.caltetor.pcassist.phone;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.caltetor.pcassist.main.GlobalApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class QualCommPhone implements Iphone {

	@Override
	public void Call(int sim, String number, Context context) {
		
	}

	@Override
	public void sendSms(int sim, String address, String body, Context context,
			PendingIntent sentPI, PendingIntent deliveredPI) {
		// The SIM index is passed unchanged as the subscription argument, so 0 selects the first
		// slot and 1 the second.
		int subscription=sim;
		Class[] divideMessagePamas={String.class};
		// getMethod finds the target only if these types match its signature exactly: destination,
		// service centre, parts list, sent intents, delivered intents and an int subscription.
		Class[] sendMultipartTextMessagePamas={String.class,String.class,ArrayList.class,ArrayList.class,ArrayList.class,int.class};      
		try {
			Class<?> smsManagerClass=Class.forName("android.telephony.MSimSmsManager");
			Method method=smsManagerClass.getMethod("getDefault");
			// getDefault is static, so invoke ignores the receiver it is given, and the result is
			// the manager instance used by both calls below.
			Object smsManager=method.invoke(smsManagerClass);
			
			Method divideMessage=smsManagerClass.getMethod("divideMessage", divideMessagePamas);
			Method sendMultipartTextMessage=smsManagerClass.getMethod("sendMultipartTextMessage", sendMultipartTextMessagePamas);   
			// divideMessage returns the body split into SMS-sized parts, and a short body comes
			// back as a one-element list.
			ArrayList<String> messageParts =(ArrayList<String>) divideMessage.invoke(smsManager, body);
			// Only one sent intent and one delivered intent are supplied, whatever the number of
			// parts.
			ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>();
      sentPIList.add(sentPI);
      ArrayList<PendingIntent> deliveredPIList = new ArrayList<PendingIntent>();
      deliveredPIList.add(deliveredPI);
			// Sends every part through the reflected manager on the given subscription.
			sendMultipartTextMessage.invoke(smsManager, address,"",messageParts,sentPIList,deliveredPIList,subscription);   
		} catch (ClassNotFoundException e) {
			// Each reflection failure only prints a stack trace, so the caller gets no signal that
			// the send did not happen.
			e.printStackTrace();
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

	@Override
	public String callLogs() {
		return null;
	}

	@Override
	public boolean isSmsInsertDB() {
		return true;
	}

	@Override
	public String smsMms() {
		return null;
	}
	
	/**
	 * Looks up the multi-SIM manager and reads the device ID, subscriber ID, phone type and SIM
	 * state for slots 0 and 1, then logs the two phone types. Any exception, including a missing
	 * class, is swallowed.
	 */
	public static void initQualcommDoubleSim() {
		Context mContext = GlobalApplication.getAppContext();
		
	    try {
	        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	        Class<?> mTelephonyManagerMSim = Class.forName("android.telephony.MSimTelephonyManager");

	        Object mTManagerMsimInstance = mContext.getSystemService("phone_msim");
	        // getMethod throws NoSuchMethodException when the method is missing, which leaves the
	        // try block at once and skips every read below.
	        mTelephonyManagerMSim.getMethod("getDataState");
	        telephonyManager.getDataState();
	        mTelephonyManagerMSim.getMethod("getDefault");

	        Method getDeviceID = mTelephonyManagerMSim.getMethod("getDeviceId", int.class);
	        Method getSubscriberId = mTelephonyManagerMSim.getMethod("getSubscriberId", int.class);
	        Method getPhoneType = mTelephonyManagerMSim.getMethod("getPhoneType", int.class);
	        Method getSimState = mTelephonyManagerMSim.getMethod("getSimState", int.class);

	        String IMEI1 = (String) getDeviceID.invoke(mTManagerMsimInstance, 0);
	        String IMEI2 = (String) getDeviceID.invoke(mTManagerMsimInstance, 1);
	        
	        String IMSI1 = (String) getSubscriberId.invoke(mTManagerMsimInstance, 0);
	        String IMSI2 = (String) getSubscriberId.invoke(mTManagerMsimInstance, 1);
	        
	        int type1   = (Integer) getPhoneType.invoke(mTManagerMsimInstance, 0); 
	        int type2   = (Integer) getPhoneType.invoke(mTManagerMsimInstance, 1);
	        
	        int simstate1 = (Integer) getSimState.invoke(mTManagerMsimInstance, 0);
	        int simstate2 = (Integer) getSimState.invoke(mTManagerMsimInstance, 1);
	        
	        Log.e("tag", type1+"---"+type2);
	        
	       
	    } catch (Exception e) {
	        
	    }
	}

	/**
	 * Returns the SIM state of the given slot from the multi-SIM manager, or 0 when the class,
	 * service or method is unavailable or the call throws.
	 */
	private int getSimState(int simId){		

		Context mContext = GlobalApplication.getAppContext();		
		int simState = 0;

		try {
			Class<?> mTelephonyManagerMSim = Class.forName("android.telephony.MSimTelephonyManager");
			Object   mTManagerMsimInstance = mContext.getSystemService("phone_msim");
			Method   getSimState = mTelephonyManagerMSim.getMethod("getSimState", int.class);
			simState = (Integer) getSimState.invoke(mTManagerMsimInstance, simId);


		} catch (Exception e) {

		}		

		return simState;
	}

	/**
	 * Returns the phone type of the given slot from the multi-SIM manager, or 0 on any reflection
	 * failure.
	 */
	private int getPhoneType(int simId){

		Context mContext = GlobalApplication.getAppContext();		
		int type = 0;

		try {
			Class<?> mTelephonyManagerMSim = Class.forName("android.telephony.MSimTelephonyManager");
			Object   mTManagerMsimInstance = mContext.getSystemService("phone_msim");
			Method   getPhoneType = mTelephonyManagerMSim.getMethod("getPhoneType", int.class);
			type   = (Integer) getPhoneType.invoke(mTManagerMsimInstance, simId);


		} catch (Exception e) {

		}		

		return type;
	}

	@Override
	public int getPhone1Type() {
		// Slot 0 is the first SIM and slot 1 the second, matching the indices used throughout this
		// class.
		return getPhoneType(0); 
	}
	
	@Override
	public int getPhone2Type() {
		return getPhoneType(1); 
	}
	
	@Override
	public int getSim1State() {
		return getSimState(0);
	}

	@Override
	public int getSim2State() {
		return getSimState(1);
	}

	/**
	 * Reports dual SIM only when MSimTelephonyManager exists and its isMultiSimEnabled returns
	 * true, and every failure leaves the result false.
	 */
	@Override
	public boolean getIsDualSim() {
		Context mContext = GlobalApplication.getAppContext();	
		boolean isMSim = false;
		try {
			Class<?> mTelephonyManagerMSim = Class.forName("android.telephony.MSimTelephonyManager");
			Object   mTManagerMsimInstance = mContext.getSystemService("phone_msim");
			Method   isMultiSimEnabled = mTelephonyManagerMSim.getMethod("isMultiSimEnabled");
			isMSim   = ((Boolean) isMultiSimEnabled.invoke(mTManagerMsimInstance)).booleanValue();			

		} catch (Exception e) {
		}

		return isMSim;
	}

}
