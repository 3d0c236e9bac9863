/*
 * Runs the phone side of Wi-Fi pairing with a desktop peer over UDP. getInstance hands out one
 * shared manager. start launches a thread that acts only on a rooted device: it creates the shared
 * WiFiUtils and UDPServer, starts the server and, if Wi-Fi is usable, schedules a hello broadcast
 * every three seconds. Hello, exit and auth messages share one packet layout: numbered MessagePack
 * fields, with the message type under key Integer.MAX_VALUE, prefixed by the encoded body size and
 * sent to port 11111. sendAuthResult records a successful pairing and calls adbStart, while
 * closeWifiConnect calls adbStop and broadcasts an exit. helloTimer doubles as the running flag.
 */
package com.caltetor.pcassist.networkUtil;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.caltetor.pcassist.common.Constants;
import com.caltetor.pcassist.common.RootTools;
import com.caltetor.pcassist.main.GlobalApplication;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class WiFiConnectManager {
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	/**
	 * Created only in init, on a rooted device. The send methods, adbStart and adbStop all
	 * dereference it, so init must have got that far first.
	 */
	private static WiFiUtils wifiUtils = null;
	/**
	 * Cleared by stop so that the next init builds and starts a fresh server.
	 */
	private static UDPServer udpServer = null;
	/**
	 * Process-wide cache filled on the first getUUID call.
	 */
	private static String uniqueID = null;
	private final String TAG = "WifiConnectManager";
	/**
	 * A TimerTask cannot be scheduled again once cancelled, so stop drops it and
	 * startExistBroadcast builds a new one.
	 */
	private BroadcastPosition helloBroadcast = null;
	/**
	 * Non-null exactly while hellos are scheduled; it is set and tested under the instance lock,
	 * and isActive reports on it.
	 */
	private Timer helloTimer = null;
	private String _partnerName = null;
	/**
	 * Set to true by a successful sendAuthResult and back to false by closeWifiConnect.
	 */
	private boolean _isConnected = false;

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and class initialisation
	 * guarantees it is built once even across threads.
	 */
	private static class WiFiMonitorHolder {    
		public static final WiFiConnectManager instance = new WiFiConnectManager();
	}

	public static WiFiConnectManager getInstance() {    
		return WiFiMonitorHolder.instance;
	}

	public void start(){
		init();
	}

	public void stop(){
		// Tears down only when both the server and the timer exist, cancelling the task before the
		// timer.
		if (udpServer != null && helloTimer != null){
			helloBroadcast.cancel();
			helloBroadcast = null;
			udpServer.stopUdpServer();
			udpServer = null;
			helloTimer.cancel();
			helloTimer.purge();
			helloTimer = null;
		}
	}

	public boolean isActive(){
		synchronized(this){
			return (helloTimer != null);
		}
	}

	/**
	 * Returns at once, because all the work runs on a new thread, so isActive can still be false
	 * right after start returns.
	 */
	private void init(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isRoot = RootTools.hasRootPermission();
				if(isRoot){
					if (wifiUtils == null) {
						wifiUtils= new WiFiUtils(GlobalApplication.getAppContext());
					}
					if (udpServer == null){
						udpServer = new UDPServer();
					}
					// Starts the server only if it is not already running.
					if (!udpServer.isAlive()){
						udpServer.start();
					}
					if (wifiUtils.checkWifiState()){
						startExistBroadcast();
					}
				}
			}
		}).start();
	}

	public String PartnerName(){
		return _partnerName;
	}
	
	public boolean isConnected(){
		return _isConnected;
	}

	//启动发现设备的广播
	private void startExistBroadcast(){
		if (wifiUtils.checkWifiState()){
			if (helloBroadcast == null) {
				helloBroadcast = new BroadcastPosition();
			}
			// Two overlapping init threads can both reach this point; the locked check lets only
			// the first create and schedule a timer.
			synchronized(this){
				if (helloTimer != null)
					return ;
				helloTimer = new Timer();
			}
			// The first hello goes out after 1000 ms, then one every 3000 ms.
			helloTimer.schedule(helloBroadcast, 1000, 3000);			
		}
	}

	/**
	 * Looks in shared preferences first, then ANDROID_ID, then a random UUID. The result is kept
	 * only in the static field, not written back.
	 */
	public synchronized  String getUUID(){
		Context context = GlobalApplication.getAppContext();
		if (uniqueID == null){
			uniqueID = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE).getString(PREF_UNIQUE_ID, null);
			if(uniqueID == null){
				uniqueID = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			if(uniqueID == null){
				uniqueID = UUID.randomUUID().toString();
			}
		}
		return uniqueID;
	}
	
	//定时发送hello报
	private class BroadcastPosition extends TimerTask {
		@Override
		public void run() {
			sendHello();
		}
	}
	
	public void sendHello(){
		try 
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
			// The net key is read on every send, so a changed key appears in the next hello.
			String key = Setting.LoadNetKey();
			MessagePack.writeFieldValue(buf, Integer.MAX_VALUE, "HELLO");
			MessagePack.writeFieldValue(buf, 1,1970);
			MessagePack.writeFieldValue(buf, 2,0);
			MessagePack.writeFieldValue(buf, 3,wifiUtils.getWifiIp());
			MessagePack.writeFieldValue(buf, 4,0);
			MessagePack.writeFieldValue(buf, 5,getUUID());
			MessagePack.writeFieldValue(buf, 6,0);
			MessagePack.writeFieldValue(buf, 7,key);
			MessagePack.writeFieldValue(buf, 8,Build.MODEL);
			buf.flush();
			// The packet is the encoded size followed by the body. For a 50-byte body, data holds
			// byteSize.length + 50 bytes.
			int size = buf.size();
			byte[] byteSize = MessagePack.intToByteArray(size);
			byte[] data = new byte[byteSize.length + size];
			System.arraycopy(byteSize, 0, data, 0, byteSize.length);
			byte[] segData = buf.toByteArray();
			System.arraycopy(segData, 0, data, byteSize.length, segData.length);
			// Broadcast to the network, unlike the auth reply, which goes to one address.
			UDPClient client = new UDPClient(Setting.getBroadcastAddress(), 11111, data);
			client.start();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}
	
	/**
	 * Only calls adbStart. It leaves _isConnected and _partnerName unchanged.
	 */
	public boolean OpenWifiConnect(){
		return adbStart();
	}

	public boolean closeWifiConnect(){
		// The exit broadcast is sent only if adbStop succeeds. It runs on its own thread, so the
		// caller does not wait for it.
		if (adbStop()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendExit();
				}
			}).start();
			_isConnected = false;
			return true;
		}
		return false;
	}

	private boolean adbStart() {
		return wifiUtils.adbStart(GlobalApplication.getAppContext());
	}

	private boolean adbStop() {
		return wifiUtils.adbStop(GlobalApplication.getAppContext());
	}

	private void sendExit() {
		try 
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
			MessagePack.writeFieldValue(buf, Integer.MAX_VALUE, "EXIT");
			MessagePack.writeFieldValue(buf, 1,1970);
			MessagePack.writeFieldValue(buf, 2,0);
			MessagePack.writeFieldValue(buf, 3,wifiUtils.getWifiIp());
			MessagePack.writeFieldValue(buf, 4,0);
			MessagePack.writeFieldValue(buf, 5,getUUID());
			MessagePack.writeFieldValue(buf, 6,0);
			MessagePack.writeFieldValue(buf, 7,Setting.LoadNetKey());
			MessagePack.writeFieldValue(buf, 8,Build.MODEL);
			buf.flush();
			int size = buf.size();
			byte[] byteSize = MessagePack.intToByteArray(size);
			byte[] data = new byte[byteSize.length + size];
			System.arraycopy(byteSize, 0, data, 0, byteSize.length);
			byte[] segData = buf.toByteArray();
			System.arraycopy(segData, 0, data, byteSize.length, segData.length);
			UDPClient client = new UDPClient(Setting.getBroadcastAddress(), 11111, data);
			client.start();
		}
		catch(Exception e)
		{
			e.getStackTrace();
		}
	}

	/**
	 * authCode 1 means success. It saves the pairing, marks the manager connected and calls
	 * adbStart. Any other code just sends a reply, and field 8 of that reply is then 0.
	 */
	public void sendAuthResult(String partnerName, String address,String key, int authCode){
		try 
		{
			Log.v(TAG, "SendAuthResult " + authCode + " Address" + address);
			boolean isWiFiAdbStart = false;
			if (authCode == 1){
				//保存配对信息
				HashMap<String,String> partnerKeys = Setting.getMap(Setting.PartnerKeyName);
				partnerKeys.put(key, Setting.LoadNetKey());
				Setting.putMap(Setting.PartnerKeyName, partnerKeys);
				_partnerName = partnerName;
				_isConnected = true;
				isWiFiAdbStart = adbStart();
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream(512);
			MessagePack.writeFieldValue(buf,Integer.MAX_VALUE, "AUTH");
			MessagePack.writeFieldValue(buf,1, 1970);
			MessagePack.writeFieldValue(buf,2, 0);
			MessagePack.writeFieldValue(buf,3,wifiUtils.getWifiIp());
			MessagePack.writeFieldValue(buf,4,0);
			// Unlike hello, field 5 joins the UUID and the model with Constants.FieldSplit, and
			// field 8 carries the adbStart result instead of the model.
			MessagePack.writeFieldValue(buf,5,getUUID() + Constants.FieldSplit +Build.MODEL);
			MessagePack.writeFieldValue(buf,6,0);
			MessagePack.writeFieldValue(buf,7, Setting.LoadNetKey());
			MessagePack.writeFieldValue(buf,8,isWiFiAdbStart ? 1 : 0);
			buf.flush();
			int size = buf.size();
			byte[] byteSize = MessagePack.intToByteArray(size);
			byte[] data = new byte[byteSize.length + size];
			System.arraycopy(byteSize, 0, data, 0, byteSize.length);
			byte[] segData = buf.toByteArray();
			System.arraycopy(segData, 0, data, byteSize.length, segData.length);
			// Sent only to the requesting address, on the same port as the broadcasts.
			UDPClient client = new UDPClient(address, 11111, data);
			client.start();
		}
		catch(Exception e)
		{
			e.getStackTrace();
		}
	}

	public void tryStartWifiBroadcastService(){
		// Because start is asynchronous, two quick calls can both see the manager inactive. The
		// timer guard in startExistBroadcast still keeps it to one broadcast.
		if (!isActive()){
			start();
		}
	}

	public void tryStopWifiBroadcastService(){
			if (isActive()){
				stop();
			}
	}
}
