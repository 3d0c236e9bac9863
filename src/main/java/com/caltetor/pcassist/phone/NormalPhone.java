/*
 * Fallback Iphone used when no device-specific match is found. It reports a single SIM, returns
 * null column names, always inserts SMS into the store, and sends SMS through the public API
 * without using the slot. For the second slot, state and type queries chain through
 * NdTelephonyManager's reflection helpers and property readers, each step used only when the
 * previous one fails or gives nothing.
 */
package com.caltetor.pcassist.phone;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.caltetor.pcassist.main.GlobalApplication;

import java.util.ArrayList;

public class NormalPhone implements Iphone {

	public NormalPhone() {
		super();
	}

	@Override
	public void Call(int sim, String addr, Context context) {
	}

	/**
	 * The sim argument is ignored. Both intent lists hold the single given intent, whatever number
	 * of parts divideMessage returns.
	 */
	@Override
	public void sendSms(int sim, String address, String body, Context context,
			PendingIntent sentPI, PendingIntent deliveredPI) {
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> messagesArrayList = smsManager.divideMessage(body);
		ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();
		sendIntents.add(sentPI);
		ArrayList<PendingIntent> deliveredpIntents = new ArrayList<PendingIntent>();
		deliveredpIntents.add(deliveredPI);

		smsManager.sendMultipartTextMessage(address, null, messagesArrayList,
				sendIntents, deliveredpIntents);
		}

	@Override
	public String callLogs() {
		return null;
	}

	@Override
	public String smsMms() {
		return null;
	}

	/**
	 * Nonzero slots try getSimState(int), then getSimStateGemini(int), and finally the property
	 * reader. The property reader does not throw, so this method always returns a value, possibly
	 * -1 from that reader.
	 */
	private int getSimState(int simId){
		int state =0;
		Context context = GlobalApplication.getAppContext();
		if(simId ==0){
			TelephonyManager teleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			state = teleManager.getSimState();
				}else{
					try
					{
						state = NdTelephonyManager.getInstance().getSIMStateBySlot(context, "getSimState",simId);
					} catch (NdTelephonyManager.MethodNotFoundException e)
					{
						try
						{
							state = NdTelephonyManager.getInstance().getSIMStateBySlot(context, "getSimStateGemini",simId);
						} catch (NdTelephonyManager.MethodNotFoundException e1)
						{
							state = NdTelephonyManager.getInstance().getSimState2InProp(simId);
						}
					}
				}
				return state;
	}
	
	/**
	 * Nonzero slots read properties first. Only a PHONE_TYPE_NONE result triggers reflection,
	 * which always passes slot 1 whatever simId is. A reflection failure is printed and leaves the
	 * type at 0.
	 */
	private int getPhoneType(int simId){
		int type =0;
		Context context = GlobalApplication.getAppContext();
				if(simId ==0){
					TelephonyManager teleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					type = teleManager.getPhoneType();
				}else{
					type = NdTelephonyManager.getInstance().getPhoneType2Prop();
					if(type == TelephonyManager.PHONE_TYPE_NONE){
						try
						{
							type = NdTelephonyManager.getInstance().getPhoneType(context, "getPhoneType",1);
						} catch (NdTelephonyManager.MethodNotFoundException e)
						{
							e.printStackTrace();
						}
					}
				}
				return type;
	}
	
	@Override
	public int getPhone1Type() {
		return getPhoneType(0);
	}

	@Override
	public int getPhone2Type() {
		return getPhoneType(1);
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
	
	@Override
	public boolean getIsDualSim() {
		return false;
	}
	
	@Override
	public boolean isSmsInsertDB() {
		return true;
	}

}
