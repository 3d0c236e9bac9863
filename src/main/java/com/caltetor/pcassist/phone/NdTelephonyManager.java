/*
 * Reads every system property once, by running getprop, into a static map, then uses brand,
 * hardware and baseband values to pick an Iphone implementation on the first Phone() call. The
 * sim-state, phone-type and send methods delegate to that implementation. The map also answers
 * property queries and backs the dual-SIM fallback checks. Reflection helpers look up a
 * caller-named method on the runtime TelephonyManager class and turn any failure into
 * MethodNotFoundException, so callers such as NormalPhone can try one method name after another.
 * The print methods only log the public methods of a class for inspection.
 */
package com.caltetor.pcassist.phone;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemProperties;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.caltetor.pcassist.common.ShellUtils;
import com.caltetor.pcassist.main.GlobalApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 获品牌、型号、手机信息
 * 
 */
public final class NdTelephonyManager
{

	/**
	 * An inner, non-static class, so creating one needs an enclosing instance. Its message is
	 * always the method name that was tried.
	 */
	public class MethodNotFoundException extends Exception
	{
		private static final long serialVersionUID = -996812356902545308L;

		public MethodNotFoundException(String info)
		{
			super(info);
		}
	}
	
	private static final String TAG = "TelephonyInfo";
	private final String PROP_MULTI_SIM_CONFIG = "persist.radio.multisim.config";
	private final String PROP_HARDWARE = "ro.hardware";
	private final String PROP_BRAND = "ro.product.brand";
	private final String PROP_SIMSTATE2 = "gsm.sim.state.2";
	private final String PROP_PHONE_TYPE2 = "gsm.current.phone-type.2";
	private final String MTK_IDENTITY = "ro.mtk.hardware";
	private final String PROP_BASEBAND = "ro.baseband";
	private final String PROP_BASEBAND_ARCH = "ro.baseband.arch";
	/**
	 * Matched with equalsIgnoreCase because getSystemProp lowercases every value, so a stored
	 * baseband never keeps upper case.
	 */
	private final String Qualcomm_BasebandID = "MSM";

	/**
	 * Created by initPhone on the first Phone() call and reused after that.
	 */
	private Iphone phone = null;

	/**
	 * Static, so every instance shares it; each constructor run clears and refills it. If getprop
	 * fails, it stays empty but non-null, so lookups return null or "unknown".
	 */
	private static HashMap<String, String> sysProp = null;
	/**
	 * The index of each name equals its SIM state code: UNKNOWN is 0 and READY is 5.
	 * getSimState2InProp relies on indexOf to turn property text into that code.
	 */
	private ArrayList<String> simStateValues = null;

	/**
	 * Holder idiom: the JVM builds the instance once, the first time getInstance touches this
	 * class.
	 */
	private static class TelephonyInfoHolder
	{
		public final static NdTelephonyManager instance = new NdTelephonyManager();
	}

	/**
	 * Public, so extra instances can be built; each one re-reads properties into the shared static
	 * map.
	 */
	public NdTelephonyManager()
	{
		init(GlobalApplication.getAppContext());
	}

	public static NdTelephonyManager getInstance()
	{
		return TelephonyInfoHolder.instance;
	}

	public Iphone Phone()
	{

		if (phone == null)
		{
			initPhone();

		}
		return phone;
	}

	/**
	 * These four methods and sendMessage go through Phone(), so the first of them to run also
	 * triggers implementation selection.
	 */
	public int getSim1State()
	{
		return Phone().getSim1State();
	}

	public int getSim2State()
	{
		return Phone().getSim2State();
	}

	public int getPhone1Type()
	{

		return Phone().getPhone1Type();
	}

	public int getPhone2Type()
	{

		return Phone().getPhone2Type();
	}

	public void sendMessage(int sim, String address, String body,
			Context context, PendingIntent sentPI, PendingIntent deliveredPI)
	{
		Phone().sendSms(sim, address, body, context, sentPI, deliveredPI);
	}

	/**
	 * The brand value is lowercased when read, which is why initPhone can compare it against
	 * lowercase literals.
	 */
	public String getBrand()
	{
		if (sysProp.containsKey(PROP_BRAND)){
			return sysProp.get(PROP_BRAND);
		}
		return "unknown";

	}

	public String getHardware()
	{
		if (sysProp.containsKey(PROP_HARDWARE)){
			return sysProp.get(PROP_HARDWARE);
		}
		return "unknown";
	}

	/**
	 * Branch order decides ties. The brand checks win over the hardware and baseband checks. For
	 * example, brand "acme" with ro.hardware "mt1234" matches none of the brand literals but
	 * starts with "mt", so it gets mtkPhone. Anything matching nothing falls to NormalPhone.
	 */
	@SuppressWarnings("deprecation")
	private void initPhone()
	{

		String brand = getBrand();
		String hardwareBrand = getHardware();
		// These reads use get directly, so they may be null; the baseband test below guards each
		// one before comparing.
		String baseBand = sysProp.get(PROP_BASEBAND);
		String baseBandArch = sysProp.get(PROP_BASEBAND_ARCH);
		Log.v(TAG, "initPhone " + brand);
		if (brand.equals("htc"))
		{
			phone = new HtcPhone();

		}
		else if (brand.equalsIgnoreCase("moto"))
		{
			phone = new motoPhone();
		}
		else if (brand.equals("samsung"))
		{
			phone = new samsungPhone();
		}
		else if (hardwareBrand.startsWith("mt")
				|| sysProp.containsKey(MTK_IDENTITY))
		{
			phone = new mtkPhone();
		}
		else if ((baseBand != null && baseBand
				.equalsIgnoreCase(Qualcomm_BasebandID))
				|| (baseBandArch != null && baseBandArch
						.equalsIgnoreCase(Qualcomm_BasebandID)))
		{
			phone = new QualCommPhone();
		}
		else
		{
			phone = new NormalPhone();

		}

	}

	/**
	 * 获取系统属性
	 * 
	 */
	public String getPropValue(String key)
	{
		if (sysProp != null)
		{
			return sysProp.get(key);
		}
		return null;
	}

	/**
	 * 检查系统属性中是否包含键
	 * 
	 */
	public boolean isContainPropKey(String key)
	{
		return sysProp.containsKey(key);
	}

	/**
	 * 判断是否双卡
	 * 
	 */
	public boolean getIsDualSim()
	{
		return isMultiSim();
	}

	/**
	 * 获取是否有双卡
	 * 
	 */
	private boolean isMultiSim()
	{
		boolean isMulti = false;
		isMulti = Phone().getIsDualSim();
		if (!isMulti && sysProp.size() > 0)
		{
			if (sysProp.containsKey(PROP_MULTI_SIM_CONFIG))
			{
				String simConfig = sysProp.get(PROP_MULTI_SIM_CONFIG);
				if (simConfig.contains("dsds") || simConfig.contains("dsda")
						|| simConfig.contains("tsts"))
				{
					isMulti = true;
				}
			}
			else
			{
				if (sysProp.containsKey(PROP_SIMSTATE2)
						&& !sysProp.get(PROP_SIMSTATE2).equalsIgnoreCase(
								"NOT_READY"))
				{
					isMulti = true;
				}
			}
		}
		return isMulti;
	}

	/**
	 * Builds per-slot managers for slots 0 and 1 through a static getDefault(int) and reads each
	 * one's phone type and SIM state. Only the two phone types are logged, and every exception is
	 * swallowed.
	 */
	public static void testSamsungDualSim()
	{
		Context mContext = GlobalApplication.getAppContext();
		try
		{
			TelephonyManager systemService = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			Class managerClass = Class.forName("android.telephony.MultiSimTelephonyManager");
			// 获取方法
			
			Method defaultManager = managerClass.getMethod("getDefault",int.class); // 获取静态方法
			Method getPhoneType =  managerClass.getMethod("getPhoneType");
			Method getSimState = managerClass.getMethod("getSimState");
			
			// 执行静态方法
			Object manager1 = defaultManager.invoke(managerClass, 0);
			Object manager2 = defaultManager.invoke(managerClass, 1);
			
			int phoneType_1 = (Integer)getPhoneType.invoke(manager1);
			int phoneType_2 = (Integer)getPhoneType.invoke(manager2);
			int simState_1 = (Integer)getSimState.invoke(manager1);
			int simState_2 = (Integer)getSimState.invoke(manager2);
			
			
			Log.e("tag", phoneType_1+"---"+phoneType_2);
		} catch (Exception e)
		{

		}
	}
	

	/**
	 * Each getprop line like "[ro.product.brand]: [Abc]" loses its brackets, giving
	 * "ro.product.brand: Abc". That splits on ':' into a key and " Abc", which becomes "abc". Only
	 * the text between the first and second colon is kept as the value. An exception is logged and
	 * leaves whatever lines were already stored.
	 */
	@SuppressLint("DefaultLocale")
	private void getSystemProp()
	{
		if (sysProp == null)
		{
			sysProp = new HashMap<String, String>();
		}
		if (sysProp.size() > 0)
		{
			sysProp.clear();
		}
		try
		{
			ShellUtils.CommandResult cmdResult = ShellUtils.execCommand("getprop", false,
					true);
			String[] result = cmdResult.successMsg.split("[\\r\\n]+");

			if (result.length > 0)
			{
				for (String res : result)
				{
					String[] data = res.replace("[", "").replace("]", "")
							.split(":");
					if (data.length > 1)
					{
						sysProp.put(data[0].toLowerCase(), data[1]
								.toLowerCase().trim());
					}
				}
			}
		} catch (Exception e)
		{
			Log.v(TAG, e.toString());
		}
	}

	/**
	 * Properties must be loaded before any lookup. The state-name list order fixes the codes that
	 * getSimState2InProp returns.
	 */
	private void init(Context context)
	{
		getSystemProp();

		this.simStateValues = new ArrayList<String>();// 开启获取卡状态属性
		simStateValues.add("UNKNOWN");
		simStateValues.add("ABSENT");
		simStateValues.add("PIN_REQUIRED");
		simStateValues.add("PUK_REQUIRED");
		simStateValues.add("NETWORK_LOCKED");
		simStateValues.add("READY");
	}

	/**
	 * 通过反射机制来获取 移动设备识别码，英文缩写为IMEI.
	 * 
	 */
	public String getDeviceIdBySlot(Context context, String predictedMethodName,
			int slotID) throws NdTelephonyManager.MethodNotFoundException
	{
		String imei = null;

		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{

			Class<?> telephonyClass = Class
					.forName(telephony.getClass().getName());

			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method getSimID = null;
			if (slotID != -1)
			{
				getSimID = telephonyClass.getMethod(predictedMethodName,
						parameter);
			}
			else
			{
				getSimID = telephonyClass.getMethod(predictedMethodName);
			}

			if (getSimID != null)
			{

				getSimID.setAccessible(true);
				Object value = null;
				if (slotID != -1)
				{

					Object[] obParameter = new Object[1];
					obParameter[0] = slotID;
					value = getSimID.invoke(telephony, obParameter);
				}
				else
				{
					value = getSimID.invoke(telephony);
				}

				if (value != null)
				{
					imei = value.toString();

				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new MethodNotFoundException(predictedMethodName);
		}
		return imei;
	}

	/**
	 * 通过反射机制获取SIM卡类型
	 * 
	 * @note PhoneType 电话网络类型 1:GSM,2: CDMA
	 * @throws MethodNotFoundException
	 */
	public int getPhoneType(Context context, String predictedMethodName,
			int simID) throws NdTelephonyManager.MethodNotFoundException
	{
		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{

			Class<?> telephonyClass = Class
					.forName(telephony.getClass().getName());
			if (simID != 0)
			{
				Class<?>[] parameter = new Class[1];
				parameter[0] = int.class;

				Method getSimTypeGemini = telephonyClass.getMethod(
						predictedMethodName, parameter);

				if (getSimTypeGemini != null)
				{

					Object[] obParameter = new Object[1];
					obParameter[0] = simID;
					Object value = getSimTypeGemini.invoke(telephony,
							obParameter);

					if (value != null)
					{
						phoneType = Integer.parseInt(value.toString());

					}
				}
			}
			else
			{
				phoneType = telephony.getPhoneType();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new MethodNotFoundException(predictedMethodName);
		}
		return phoneType;
	}

	/**
	 * 通过反射机制获取当前手机SIM卡状态
	 * 
	 * @note simState 0:simUnKnown,1: simAbsent,2: simPinRequired,3:
	 *       simPukRequired,4: simNetworkLocked,5: simReady
	 * @return simState
	 * @throws MethodNotFoundException
	 */
	public int getSimState(Context context, String predictedMethodName,
			int simId) throws NdTelephonyManager.MethodNotFoundException
	{
		int simState = TelephonyManager.SIM_STATE_ABSENT;
		try
		{
			TelephonyManager telephony = (TelephonyManager) GlobalApplication.getAppContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (simId != 0)
			{
				Class<?> ownerClass = telephony.getClass();
				Class<?>[] parameter = new Class[1];
				parameter[0] = int.class;
				Method	telMgr = ownerClass.getMethod("getDefault");
				Method	simState2 = ownerClass.getMethod(predictedMethodName, parameter);
				simState = (Integer) simState2.invoke(telMgr.invoke(null), simId) ;
			}
			else
			{
				simState = telephony.getSimState();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new MethodNotFoundException(predictedMethodName);
		}
		return simState;
	}

	/**
	 * 获取SIM卡2的网络类型
	 * 
	 */
	public int getPhoneType2Prop()
	{
		int type2 = TelephonyManager.PHONE_TYPE_NONE;
		try
		{
			if (sysProp != null && sysProp.containsKey(PROP_PHONE_TYPE2))
			{
				String type = sysProp.get(PROP_PHONE_TYPE2);
				try
				{
					type2 = Integer.parseInt(type);
				} catch (NumberFormatException e)
				{
				}
			}
			if (type2 == TelephonyManager.PHONE_TYPE_NONE && sysProp != null
					&& sysProp.containsKey("gsm.current.phone-type"))
			{
				String type = sysProp.get("gsm.current.phone-type");
				if (!type.contains(","))
				{
					type2 = Integer.parseInt(type);
				}
				else
				{
					String[] values = type.split(",");
					if (values.length > 1)
					{
						type2 = Integer.parseInt(values[1]);
					}
				}

			}
		} catch (Exception e)
		{

		}
		return type2;
	}

	/**
	 * 获取SIM卡2的当前状态
	 * 
	 */
	public int getSimState2InProp(int id)
	{
		int sim2 = TelephonyManager.SIM_STATE_UNKNOWN;
		try
		{
			if (id != 0)
			{
				if (sysProp != null && sysProp.containsKey(PROP_SIMSTATE2))
				{
					String state = sysProp.get(PROP_SIMSTATE2);
					try
					{
						sim2 = Integer.parseInt(state);
					} catch (NumberFormatException e)
					{
					}

				}
				if (sim2 == TelephonyManager.SIM_STATE_UNKNOWN
						&& sysProp != null
						&& sysProp.containsKey("gsm.sim.state"))
				{
					String state = sysProp.get("gsm.sim.state");
					if (!state.contains(","))
					{
						sim2 = this.simStateValues.indexOf(state.toUpperCase());
					}
					else
					{
						String[] values = state.split(",");
						if (values.length > 1)
						{
							sim2 = this.simStateValues.indexOf(values[1]
									.toUpperCase());
						}
					}

				}
			}

		} catch (Exception e)
		{

		}
		return sim2;
	}

	/**
	 * 通过反射机制获取SIM卡状态
	 * 
	 * @throws MethodNotFoundException
	 */
	public int getSIMStateBySlot(Context context, String predictedMethodName,
			int slotID) throws NdTelephonyManager.MethodNotFoundException
	{
		int simState = TelephonyManager.SIM_STATE_UNKNOWN;
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			Class<?> telephonyClass = Class
					.forName(telephony.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method getSimStateGemini = telephonyClass.getMethod(
					predictedMethodName, parameter);
			if (getSimStateGemini != null)
			{
				Object[] obParameter = new Object[1];
				obParameter[0] = slotID;
				Object value = getSimStateGemini
						.invoke(telephony, obParameter);
				if (value != null)
				{
					simState = Integer.parseInt(value.toString());
				}
			}
		} catch (Exception e)
		{
			Log.v(TAG, e.toString());
			throw new MethodNotFoundException(predictedMethodName);
		}
		return simState;
	}

	/**
	 * 打印qualComm的MSimTelephonyManager中的对象方法名
	 * 
	 */
	public static void printQualCommSmsMethod()
	{
		printSmsManagerMethod(GlobalApplication.getAppContext(),
				"android.telephony.MSimTelephonyManager");
	}

	/**
	 * Logs each public method of the named class with its declaring class; an unloadable class
	 * logs nothing.
	 */
	private static void printSmsManagerMethod(Context context, String className)
	{
		try
		{
			Class<?> smsClass = Class.forName(className);
			Method[] methods = smsClass.getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				Log.v(TAG, "\n" + methods[i] + " declared by "
						+ methods[i].getDeclaringClass());
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * 打印所有SMSManager的对象方法
	 * 
	 */
	public void printSmsManagerMethodNames(Context context)
	{
		try
		{
			Class<?> smsClass = Class.forName(SmsManager.getDefault().getClass()
					.getName());

			Method[] methods = smsClass.getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				Log.v(TAG, "\n" + methods[i] + " declared by "
						+ methods[i].getDeclaringClass());
			}
		} catch (Exception e)
		{
		}
	}

	public static void printTelephonyManagerMethodNamesForThisDevice(
			Context context)
	{
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		Class<?> telephonyClass;
		try
		{
			// Only ClassNotFoundException is caught here; other exceptions propagate to the
			// caller.
			telephonyClass = Class.forName(telephony.getClass().getName());
			Method[] methods = telephonyClass.getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				Log.v(TAG, "\n" + methods[i] + " declared by "
						+ methods[i].getDeclaringClass());
			}

		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

	}

}
