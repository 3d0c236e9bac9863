/*
 * Contract for the device-specific object NdTelephonyManager selects: placing calls, sending SMS,
 * dual-SIM detection, per-slot SIM state and phone type, and SMS store policy.
 */
package com.caltetor.pcassist.phone;

import android.app.PendingIntent;
import android.content.Context;

public interface Iphone
{
	void Call(int sim,String addr,Context context);
	String callLogs();	
	void sendSms(int sim,String address,String body,Context context,PendingIntent sentPI,
			PendingIntent deliveredPI);
	String smsMms();
	boolean getIsDualSim();	
	int getSim1State();
	int getSim2State();
	int getPhone1Type();
	int getPhone2Type();	
	boolean isSmsInsertDB();   
}
