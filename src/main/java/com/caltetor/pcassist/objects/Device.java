/*
 * Answers a device-information request: it reads a 32-bit request id from the input and writes
 * back a framed reply describing the screen, manufacturer, IMEI, wallpaper size, SIM setup and
 * root status.
 */
package com.caltetor.pcassist.objects;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.caltetor.pcassist.common.CommonConfig;
import com.caltetor.pcassist.common.PhoneInfoUtil;
import com.caltetor.pcassist.common.RootTools;
import com.caltetor.pcassist.phone.NdTelephonyManager;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public final class Device 
{
	/**
	 * The fields 'MANUFACTURER' and 'DEVICE' are looked up before the request id is read. If
	 * either is missing, the NoSuchFieldException branch leaves the id unread and writes nothing.
	 */
	public static void getInfo(Context context,DataInputStream dis,DataOutputStream dos) 
			throws IllegalArgumentException, IllegalAccessException, IOException
			{
		SDKInfo SDKVersion = PhoneInfoUtil.getSDKVersion(context);
		Class<Build> build_class = Build.class;
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
		int mWallpaperWidth = wallpaperManager.getDesiredMinimumWidth();
		int mWallpaperHeight = wallpaperManager.getDesiredMinimumHeight();
		ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
		try
		{	
			Field manu_field = build_class.getField("MANUFACTURER");
			// MANUFACTURER is a static field, so the Build instance passed to get is ignored.
			String MANUFACTURER =  (String) manu_field.get(new Build());
			Field device_field = build_class.getField("DEVICE");
			String DEVICE_TYPE =  (String) device_field.get(new Build());
			final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			final int DENSITY = metrics.densityDpi;
			// Read from the request and echoed back in the reply header.
			int sockInt = dis.readInt();
			MessagePack.writeFieldValue(buf,0, SDKVersion.getSdk_model());
			MessagePack.writeFieldValue(buf,1,  CommonConfig.screen_width);
			MessagePack.writeFieldValue(buf,2,  CommonConfig.screen_height);
			MessagePack.writeFieldValue(buf,3,  DENSITY);
			MessagePack.writeFieldValue(buf,4, MANUFACTURER);
			MessagePack.writeFieldValue(buf,5, DEVICE_TYPE);
			MessagePack.writeFieldValue(buf,6, PhoneInfoUtil.getImei(context));
			// Height comes before width here: height is field 7 and width is field 8.
			MessagePack.writeFieldValue(buf,7, mWallpaperHeight);
			MessagePack.writeFieldValue(buf,8, mWallpaperWidth);
			NdTelephonyManager telephonyManager = NdTelephonyManager.getInstance();
			MessagePack.writeFieldValue(buf,9, telephonyManager.getIsDualSim() ? 1 : 0);
			// Fields 10 to 13 are written only when Phone() is non-null, so the receiver must cope
			// without them.
			if (telephonyManager.Phone() != null){
				MessagePack.writeFieldValue(buf,10, telephonyManager.getPhone1Type());
				MessagePack.writeFieldValue(buf,11, telephonyManager.getPhone2Type());
				MessagePack.writeFieldValue(buf,12, telephonyManager.getSim1State());
				MessagePack.writeFieldValue(buf,13, telephonyManager.getSim2State());
			}
			MessagePack.writeFieldValue(buf,14, RootTools.isRootAvailable() ? 1 : 0);
			// Counts the four header ints that follow plus the body. For a 100-byte body: lineSize
			// 116, PacketLen 104, packsize 100, and 120 bytes written in all.
			int lineSize = buf.size() + 16;
			dos.writeInt(lineSize);// lineSize
			dos.writeInt(1000);//cmdID
			dos.writeInt(sockInt);//sockInt
			dos.writeInt(buf.size() + 4);// PacketLen
			dos.writeInt(buf.size());//packsize
			dos.write(buf.toByteArray());
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		}
			}
}
