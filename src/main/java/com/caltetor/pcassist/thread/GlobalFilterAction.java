/*
 * Declares two public broadcast action strings, one for Wi-Fi state events and one for a dropped
 * persistent connection.
 */
package com.caltetor.pcassist.thread;

/*
 * 功能：定义分发器传递过来的广播事件的类型
 * 
 * */
public class GlobalFilterAction {
	
	public static final String WifiAction = "com.caltetor.action.wifi";							//wifi状态改变事件
	public static final String PersistentDisconnAction = "com.caltetor.action.persistent.disconn";	//长连接断开事件
	
}
