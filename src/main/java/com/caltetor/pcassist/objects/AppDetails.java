/*
 * Plain holder for one installed app's name, icon, path, package, version and size, all in public
 * fields.
 */
package com.caltetor.pcassist.objects;

import android.graphics.drawable.Drawable;

public class AppDetails {
	public String appName;
	public Drawable appImage;
	public String appPath;  //应用程序路径
	public String appPackName; //应用程序包名
	public String versionName;
	public int versionCode;
	public int appSize; //应用程序大小
}
