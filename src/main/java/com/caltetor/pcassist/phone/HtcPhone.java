/*
 * Implements the Iphone contract using reflection on TelephonyManager and SmsManager methods that
 * the public API does not declare. Every reflective lookup sits in a try block, so a device
 * lacking a method gets a fixed answer instead of an exception. Those answers are false for dual
 * SIM, 0 for SIM state and phone type, and the standard multipart send for SMS. Slot numbers pass
 * through unchanged: 0 for the first SIM and 1 for the second.
 */
package com.caltetor.pcassist.phone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class HtcPhone implements Iphone
{
	private String mCallLogs;
	
	String SENT = "SMS_SENT"+System.currentTimeMillis();
	String DELIVERED = "SMS_DELIVERED"+System.currentTimeMillis();
	
	//需要手动设置的机型
	HashMap<String, Boolean> _preference = null;
	Boolean isDualSim = false;

	public HtcPhone()
	{
		super();
		// isSmsInsertDB checks only whether a model is a key; the Boolean stored with it is never
		// read.
		_preference = new HashMap<String, Boolean>();
		_preference.put("HTC D816w", false);
	}
	
	@Override
	public void Call(int sim, String number, Context context)
	{
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel",
				number, null));
		// Needed because the context may not be an Activity; starting an activity from a
		// non-Activity context without this flag throws.
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		callIntent.putExtra("phone_type", sim);
		context.startActivity(callIntent);
	}
	@Override
	public String callLogs()
	{
		// When Build.DEVICE equals jeldd, the column name phone_type is returned; elsewhere the
		// result is the mCallLogs field, which nothing in this class assigns.
		if(Build.DEVICE.equals("jeldd")){
			return "phone_type";
		}
		return mCallLogs;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void sendSms(int sim, String address, String body, Context context,
			PendingIntent sentPI, PendingIntent deliveredPI)
	{
		SmsManager smsManager = null;
		Class[] sendMultipartTextMessagePamas = new Class[] { String.class,
				String.class, ArrayList.class, ArrayList.class,
				ArrayList.class, Bundle.class, int.class };
		// Each list holds the single intent passed in, even when divideMessage splits the body
		// into several parts.
		ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();
		sendIntents.add(sentPI);
		ArrayList<PendingIntent> deliveredpIntents = new ArrayList<PendingIntent>();
		deliveredpIntents.add(deliveredPI);
		try
		{
			smsManager = SmsManager.getDefault();
			Method sendMultipartTextMessage = smsManager.getClass()
					.getMethod("sendMultipartTextMessageExt",
							sendMultipartTextMessagePamas);

			ArrayList<String> messageParts = smsManager.divideMessage(body);
			// The call gets the address, an empty string, the parts, both intent lists, a null
			// Bundle and the slot. A missing method or an exception thrown inside the call both
			// land in the catch below.
			sendMultipartTextMessage.invoke(smsManager, address, "",
					messageParts, sendIntents, deliveredpIntents, null, sim);
		}
		catch (Exception e)
		{
			// The fallback ignores sim; the sent and delivery intents still go with the message.
			smsManager = SmsManager.getDefault();
			ArrayList<String> messageParts = smsManager.divideMessage(body);
			smsManager.sendMultipartTextMessage(
					address, null, messageParts, sendIntents, deliveredpIntents);
		}
	}
	@Override
	public String smsMms()
	{
		return "is_cdma_format";
	}
	@Override
	public boolean getIsDualSim()
	{
		boolean isDualSim =false;
		try
		{
			// getDefault is invoked statically with a null receiver, and dualGSMPhoneEnable runs
			// on the instance it returns. A missing method or a failed cast leaves the result
			// false.
			Class c = TelephonyManager.class;
			Method getDefault = c.getMethod("getDefault");
			Method dualGSMPhoneEnable = c.getMethod("dualGSMPhoneEnable");
			isDualSim = (Boolean) dualGSMPhoneEnable.invoke(((TelephonyManager) getDefault.invoke(null)));
		} catch (Exception e)
		{
		}
		
		return isDualSim;
	}
	
	/**
	 * Reads a slot's state through a reflective getIccState(int) on the getDefault instance,
	 * returning 0 when either lookup or the call fails.
	 */
	private int getSimState(int simId){
		int state =0;
		try
		{
			Class c = TelephonyManager.class;
			Method getDefault = c.getMethod("getDefault");
			Method getIccState = c.getMethod("getIccState", int.class);
			state = (Integer) getIccState.invoke(((TelephonyManager) getDefault.invoke(null)), simId);
		} catch (Exception e)
		{
			
		}
		return state;
	}
	
	
	@Override
	public int getSim1State()
	{
		return getSimState(0);
	}

	@Override
	public int getSim2State()
	{
		return getSimState(1);
	}
	private int getSimType(int simId){
		int type =0;
		// Slot 0 uses the standard getPhoneType. Every other slot calls the no-argument
		// getSubPhoneType, so all nonzero simId values give the same answer, or 0 on failure.
		if(simId==0){
			TelephonyManager tManager =  TelephonyManager.getDefault();
			type = tManager.getPhoneType();
		}else{
			try
			{
				Class c = TelephonyManager.class;
				Method getDefault = c.getMethod("getDefault");
				Method getSubPhoneType = c.getMethod("getSubPhoneType");
				type = (Integer) getSubPhoneType.invoke(((TelephonyManager) getDefault.invoke(null)));
			} catch (Exception e)
			{
				
			}
		}
		
		return type;
	}
	@Override
	public int getPhone1Type()
	{
		return getSimType(0);
	}

	@Override
	public int getPhone2Type()
	{
		return getSimType(1);
	}

	@Override
	public boolean isSmsInsertDB()
	{
		boolean value = true;
		// Returns false only when Build.MODEL exactly matches a key in _preference.
		String model = Build.MODEL;
		if (_preference.containsKey(model))
		{
			value = false;	
		}
		return value;
	}

}
