/*
 * Implements the Iphone interface for dual-SIM devices, choosing the SIM for calls through an
 * intent extra and for SMS through a reflected send method that takes a slot argument. The
 * constructor runs the dual-SIM probe, and the isDualSim flag it sets decides how later SIM-state
 * queries are answered. State and phone-type lookups try reflection, on MultiSimTelephonyManager
 * and on NdTelephonyManager method names, before falling back to system property keys. A helper
 * also reads activated cards from a SIM card management content provider.
 */
package com.caltetor.pcassist.phone;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.caltetor.pcassist.main.GlobalApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class samsungPhone implements Iphone {
	
	    /**
	     * The suffix is the construction time in milliseconds, so each instance gets its own
	     * action strings.
	     */
	    String SENT = "SMS_SENT" + System.currentTimeMillis();
	    String DELIVERED = "SMS_DELIVERED" + System.currentTimeMillis();
		@Override
		public void Call(int sim, String number, Context context) {
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Slot 1 maps to the extra value "2", and every other slot, including 0, maps to "1".
			if(sim==1){
				callIntent.putExtra("simnum", "2");
			}
			else{
				callIntent.putExtra("simnum", "1");
			}
			context.startActivity(callIntent);
		}

		@Override
		public String callLogs() {
			return "numbertype";
		}

		@Override
		public boolean isSmsInsertDB() {
			return true;
		}
		public void SendMessage(){
			
		}
		@Override
		public void sendSms(int sim, String address, String body, Context context,
				PendingIntent sentPI, PendingIntent deliveredPI) {
			
	        // The single sent intent and the single delivered intent are wrapped in lists for the
	        // multipart path.
	        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
	        sentIntents.add(sentPI);
	 
	        ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
	        deliveredIntents.add(deliveredPI);
	 
	        SmsManager smsManager = SmsManager.getDefault();
	        // The body is split before a path is chosen, so both send paths use the same parts.
	        ArrayList<String> messages = smsManager.divideMessage(body); 
			int simState = getSimState(sim);
			int type =getPhoneType(sim);
		    
			// A SIM that is not ready is only logged, and sending still goes ahead.
			if(simState != TelephonyManager.SIM_STATE_READY){
				Log.e("samsungPhone", "This Sim not Ready");
	        }

			// Any non-zero slot goes through the reflected sendTextMessage overload whose last
			// argument is an int slot, while slot 0 uses the plain multipart send.
			if(sim!=0){
				try {
		            Class<?>  sms = Class.forName("android.telephony.SmsManager");
		            String mSend = "sendTextMessage";
		 
		            Method smsMethod =  sms.getMethod("getDefault");
		            Method method = sms.getMethod(mSend,String.class,String.class,String.class,PendingIntent.class,PendingIntent.class,int.class);
		            // Each part is sent as its own text message, passing the same sent intent
		            // every time and no delivery intent.
		            for (String msg : messages) {
		                Object obj = smsMethod.invoke(null);
		                method.invoke(obj, address, null, msg, sentPI, null,sim);
		            }
		            
				} catch (Exception e) {
		            Log.v("samsungPhone", e.toString());     
		            // If the overload is missing or any part fails, the whole parts list is handed
		            // to the multipart send on the default manager.
		            this.SendMultipartTextMessage(context,address,messages,sentIntents,deliveredIntents);             
				    
		        }
			}else{
				this.SendMultipartTextMessage(context,address,messages,sentIntents,deliveredIntents);
			}
			
            
             
		}
				
		/**
		 * Sends all parts as one multipart message on the default SmsManager, looked up by
		 * reflection, and logs any error at verbose level only.
		 */
		private void SendMultipartTextMessage(Context context,String address,ArrayList<String> messages,ArrayList<PendingIntent> sentIntents,ArrayList<PendingIntent> deliveredIntents ){
			try {
	            Class<?>  sms = Class.forName("android.telephony.SmsManager");
	            String mSend = "sendMultipartTextMessage";
	 
	            Method smsMethod =  sms.getMethod("getDefault");
	            Method method = sms.getMethod(mSend,String.class,String.class,ArrayList.class,ArrayList.class,ArrayList.class);
	            Object obj = smsMethod.invoke(null);
	            method.invoke(obj, address, null, messages, sentIntents, deliveredIntents);
	        } catch (Exception e) {
	            Log.v("samsungPhone", e.toString());
			    
			}
		}
		public samsungPhone() {
			// Field initializers, including isDualSim = false further down, run before this body,
			// so the probe result assigned here is kept.
			isDualSim = getIsDualSim();
		}

		
		/**
		 * System property keys read when the reflective lookups fail, where the keys ending in 2
		 * describe the second slot.
		 */
		private final String PHONE_TYPE = "gsm.current.phone-type";
		private final String PHONE_TYPE2 = "gsm.current.phone-type2";
		private final String SIM_STATE2 = "gsm.sim.state2";
		private final String SIM_STATE = "gsm.sim.state";
		private final String SIM_COUNT = "ro.multisim.simslotcount";
		private final String TAG = "samsungPhone";

		Boolean isDualSim = false;
		int phone1Type = 0;
		int phone2Type = 0;
		int sim1State = 0;
		int sim2State = 0;
		private String mSmsMms;
	
	

		/**
		 * Reads the activated SIM cards from Samsung's SIM card management provider.
		 * @param context
		 * @return
		 */
		private List<CardState> getCardState(Context context) {
			/**
			 * sqlite3 /data/data/com.sec.provider.simcardmanagement/databases/simcardmanagement.db
			 * select * from registerinfolast;
			 * select * from registerinfo;
			 */
			ArrayList<CardState> states = new ArrayList<CardState>();
			// For every card marked activated in registerinfolast, the card's ICCID keys a second
			// query on registerinfo, which may add several CardState entries for one card.
			Uri uriInfo = Uri
					.parse("content://com.sec.provider.simcardmanagement/registerinfo");
			Uri uriState = Uri
					.parse("content://com.sec.provider.simcardmanagement/registerinfolast");
			ContentResolver cr = context.getContentResolver();
			Cursor info = null, state = null;
			try {
				String cardiccid;
				state = cr.query(uriState, new String[] { "card_iccid" },
						"activate_state = 1", null, null);
				if (null != state && state.moveToFirst()) {
					do {
						cardiccid = state.getString(0);
						info = cr.query(uriInfo,
								new String[] { "card_type", "card_name", "slot_number" },
								"card_iccid = ?", new String[] { cardiccid }, null);
						if (null != info && info.moveToFirst()) {
							do {
								CardState cardState = new CardState();
								// Only the exact string "CDMA" maps to CDMA, and every other value
								// maps to GSM.
								cardState.card_type = info.getString(0).equals("CDMA")?CardType.CDMA:CardType.GSM;
								cardState.card_name = info.getString(1);
								cardState.slot_number = info.getInt(2);
								states.add(cardState);
							} while (info.moveToNext());
						}
						// The inner cursor is closed for each ICCID so only one is open at a time,
						// and the finally block closes whichever cursor is still open if a query
						// or read throws.
						if (null != info) {
							info.close();
						}
					} while (state.moveToNext());
				}
			} finally {
				if (null != info && !info.isClosed()) {
					info.close();
				}
				if (null != state && !state.isClosed()) {
					state.close();
				}
			}
			return states;
		}

		public String conversionSim(String simid){
			return simid;
		}
		
		public String simConversion(int simid) {
			// Turns a slot number into its decimal string, so 1 becomes "1".
			return simid + "";
		}

		/**
		 * Without dual SIM, the standard TelephonyManager state is returned for any simId. With
		 * dual SIM, the code tries MultiSimTelephonyManager.getDefault(simId).getSimState() first.
		 * It then tries NdTelephonyManager with "getSimState" and then "getSimStateDs", and last
		 * the gsm.sim.state2 property for a non-zero slot. Slot 0 has no property fallback and
		 * keeps 0.
		 */
		private int getSimState(int simId) {
			Context mContext = GlobalApplication.getAppContext();
			int state = 0;
			if (isDualSim) {
				try {
					TelephonyManager systemService = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
					Class<?> managerClass = Class.forName("android.telephony.MultiSimTelephonyManager");
					Method defaultManager = managerClass.getMethod("getDefault", int.class);

					Method getSimState = managerClass.getMethod("getSimState");
					// getDefault is static, so the class passed as its target is ignored, and
					// simId picks the per-slot manager.
					Object manager = defaultManager.invoke(managerClass, simId);
					state = (Integer) getSimState.invoke(manager);
				} catch (Exception e) {
					try {
						state = NdTelephonyManager.getInstance().getSimState(GlobalApplication.getAppContext(), "getSimState", simId);
					} catch (NdTelephonyManager.MethodNotFoundException e1) {
						try {
							state = NdTelephonyManager.getInstance().getSimState(GlobalApplication.getAppContext(), "getSimStateDs", simId);
						} catch (NdTelephonyManager.MethodNotFoundException e2) {
							NdTelephonyManager telephonyManager = NdTelephonyManager.getInstance();
							if(simId != 0) {
								if(telephonyManager.isContainPropKey(SIM_STATE2)) {
									String value = telephonyManager.getPropValue(SIM_STATE2);
									if(value!=null && value.length() > 0) {
										try {
											// A non-numeric property value is ignored, and the
											// state stays 0.
											state = Integer.parseInt(value);
										} catch (NumberFormatException e3) {
										}
									}
								}
							} 
						}
					}
				}
			} else {
				TelephonyManager teleManager = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				state = teleManager.getSimState();
			}

			return state;
		}

		/**
		 * Asks NdTelephonyManager for "getPhoneType" on the slot. If that method is missing, it
		 * reads gsm.current.phone-type for slot 0 or gsm.current.phone-type2 for any other slot,
		 * returning 0 when the key is absent or empty.
		 */
		private int getPhoneType(int simId) {
			boolean flag = isDualSim;
			int type = 0;
			try {
				NdTelephonyManager telephonyManager = NdTelephonyManager.getInstance();
				type = telephonyManager.getPhoneType(GlobalApplication.getAppContext(), "getPhoneType", simId);
			} catch (NdTelephonyManager.MethodNotFoundException e1) {
				String key = null;
				if (simId != 0) {
					key = PHONE_TYPE2;
				} else {
					key = PHONE_TYPE;
				}
				NdTelephonyManager telephonyManager = NdTelephonyManager.getInstance();
				if (telephonyManager.isContainPropKey(key)) {
					String value = telephonyManager.getPropValue(key);
					if (value != null && value.length() > 0) {
						// A non-numeric value throws NumberFormatException out of this method,
						// since only MethodNotFoundException is caught.
						type = Integer.parseInt(value);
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
		
		/**
		 * Reports whether MultiSimTelephonyManager can be loaded, and a missing class gives false.
		 */
		private boolean isHaveMultiSimManager() {
			TelephonyManager systemService = (TelephonyManager)GlobalApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			try {
				Class<?> testClass = Class
						.forName("android.telephony.MultiSimTelephonyManager");
				if (null != testClass) {
					return true;
				}
			} catch (ClassNotFoundException e) {
				return false;
			}
			return false;
		}

		@Override
		public boolean getIsDualSim() {
			// The flag is reset so that each call recomputes it, and the result stays cached in
			// isDualSim, where getSimState reads it.
			isDualSim = false;
			TelephonyManager telephony = (TelephonyManager)GlobalApplication.getAppContext().
					getSystemService(Context.TELEPHONY_SERVICE); // 取得相關系統服務
			Class<?> telephonyClass = telephony.getClass();
			try {
				// Both methods are looked up on the runtime class of the telephony service.
				// getDefault is invoked with no target, so it must be static, and a missing method
				// sends control to the fallback.
				Method getDefault = telephonyClass.getMethod("getDefault");
				Method isMultiSimEnabled = telephonyClass.getMethod("isMultiSimEnabled");
				isDualSim = ((Boolean)isMultiSimEnabled.invoke(getDefault.invoke(null))).booleanValue();
			}catch (Exception e) {
				// Fallback: the class probe result serves as the base value, and the slot-count
				// property below can only raise it to true.
				isDualSim = isHaveMultiSimManager();
				try {
		            NdTelephonyManager telephonyManager = NdTelephonyManager.getInstance();
		            if(telephonyManager.isContainPropKey(SIM_COUNT)) {
		                String value = telephonyManager.getPropValue(SIM_COUNT);
		                if(value!=null && value.length() > 0) {
		                    int simCount = Integer.parseInt(value);
		                    // A slot count of 2 or more sets true. A "0" or "1" keeps the class
		                    // probe result, and a non-numeric value throws and is ignored.
		                    if(simCount > 1) {
		                        isDualSim = true;
		                    }
		                }
		            }
		        }catch (Exception e2) {
		            
		        }
			}
			return isDualSim;
		}

		@Override
		public int getSim1State() {
			return getSimState(0);
		}

		@Override
		public int getSim2State() {
			return getSimState(1);
		}

		@Override
		public String smsMms() {
			return mSmsMms;
		}


		enum CardType {
			GSM, CDMA
		}

		/**
		 * Holds one card read from the card management provider; getCardState fills only
		 * card_type, card_name and slot_number.
		 */
		public static class CardState {
			String card_id;
			String card_iccid;
			String card_name;
			CardType card_type;
			int slot_number;
			boolean activate_state;

		} 
	}
