/*
 * Reports app installs, removals and replacements to the PC. The package name comes from the
 * intent data, and install and uninstall are also handed to AppManager. An action code plus the
 * name is then sent over the persistent connection as notification 2001.
 */
package com.caltetor.pcassist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.caltetor.pcassist.common.AppManager;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.IOException;

//广播接收者，用来监听安装和卸载应用的操作
public class AppManageReceiver extends BroadcastReceiver {
	
	final String TAG = "AppDemon";

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData(); //返回安装包的URI
		String action = intent.getAction(); 	//获取到一次安装动作
		// The data URI reads like package:com.example.app, so stripping the scheme leaves
		// com.example.app.
		String pkgName = data.toString().replace("package:", "");

		// Keeps -1 when the action matches none of the three branches, and the message is still
		// sent with it.
		int appAction = -1;
		
		if(Intent.ACTION_PACKAGE_ADDED.equals(action)){ 
			appAction = 1;
			AppManager.getInstance().onInstallApk(context, pkgName);
		} else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
			appAction = 4;
			AppManager.getInstance().onUninstallApk(context, pkgName);
		} else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)){	
			appAction = 3;
		}
		
		byte[] header_data, pkg_data, bodyData;
		header_data = MessagePack.intToByteArray(appAction);
		pkg_data = MessagePack.StringToByteArray(pkgName);
		// The body is the action code bytes followed directly by the name bytes, with no separator
		// or length field.
		bodyData = new byte[header_data.length + pkg_data.length];
		System.arraycopy(header_data, 0, bodyData, 0, header_data.length);
		System.arraycopy(pkg_data, 0, bodyData, header_data.length, pkg_data.length);
		
		try {
			PcPersistentConnect.getInstance().sendNotify(2001, bodyData);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


}
