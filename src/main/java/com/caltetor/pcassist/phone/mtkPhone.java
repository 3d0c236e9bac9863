/*
 * Iphone implementation for MTK dual-SIM phones. It reaches slot-specific telephony calls by
 * reflection or through NdTelephonyManager and falls back to the single-SIM platform APIs when
 * those methods are missing. It reports itself as dual-SIM, names "sim_id" as the SIM column for
 * SMS rows and answers true to isSmsInsertDB. SIM slots are numbered from 0.
 */
package com.caltetor.pcassist.phone;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.caltetor.pcassist.main.GlobalApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * MTK dual-SIM phones. Slot-aware calls go through the "Gemini" methods that these phones add,
 * and fall back to the default SIM when they are absent.
 */
public class mtkPhone implements Iphone {

	public mtkPhone() {
		super();
	}

	@Override
	public void Call(int sim, String number, Context context) {
	}

	@Override
	public String callLogs() {
		return null;
	}

	@Override
	public void sendSms(int sim, String address, String body, Context context,
			PendingIntent sentPI, PendingIntent deliveredPI) {
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits a long body into parts that each fit one SMS; a short body gives a
		// single part.
		ArrayList<String> messages = smsManager.divideMessage(body);
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		// Passes one sent intent and one delivered intent, whatever the number of parts.
		sentIntents.add(sentPI);
		ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
		deliveredIntents.add(deliveredPI);
		// Any exception (a missing class, a missing method or a throwing call) leads to the catch,
		// so a failed Gemini send is retried on the default SIM.
		try {
			Class<?> gemini = Class.forName("android.telephony.gemini.GeminiSmsManager");
			Method send = gemini.getMethod("sendMultipartTextMessageGemini", String.class, String.class,
					ArrayList.class, int.class, ArrayList.class, ArrayList.class);
			// invoke gets null as its receiver because the method is called as a static, and sim
			// is passed as the slot argument.
			send.invoke(null, address, null, messages, sim, sentIntents, deliveredIntents);
		} catch (Exception e) {
			// no Gemini manager: the default SIM sends
			Log.v("mtkPhone", e.toString());
			smsManager.sendMultipartTextMessage(address, null, messages, sentIntents, deliveredIntents);
		}
	}

	@Override
	public String smsMms() {
		return "sim_id";
	}

	@Override
	public boolean getIsDualSim() {
		return true;
	}

	private int getSimState(int simId) {
		Context context = GlobalApplication.getAppContext();
		NdTelephonyManager manager = NdTelephonyManager.getInstance();
		try {
			// Reads the slot's state through the named method. If that method is missing, slot 0
			// uses the platform's single-SIM state and other slots use getSimState2InProp.
			return manager.getSIMStateBySlot(context, "getSimStateGemini", simId);
		} catch (NdTelephonyManager.MethodNotFoundException e) {
			if (simId == 0) {
				return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
			}
			return manager.getSimState2InProp(simId);
		}
	}

	private int getPhoneType(int simId) {
		Context context = GlobalApplication.getAppContext();
		NdTelephonyManager manager = NdTelephonyManager.getInstance();
		try {
			// Slot 0 uses the plain method name and other slots use the Gemini variant. If either
			// is missing, every slot falls back to getPhoneType2Prop.
			return manager.getPhoneType(context, simId == 0 ? "getPhoneType" : "getPhoneTypeGemini", simId);
		} catch (NdTelephonyManager.MethodNotFoundException e) {
			return manager.getPhoneType2Prop();
		}
	}

	@Override
	public int getSim1State() {
		// SIM 1 is slot 0 and SIM 2 is slot 1.
		return getSimState(0);
	}

	@Override
	public int getSim2State() {
		return getSimState(1);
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
	public boolean isSmsInsertDB() {
		return true;
	}
}
