/*
 * Long-running service that links the phone to the PC. onCreate starts the socket server thread
 * and registers observers for SMS, contacts, call log and groups. It also registers screen, Wi-Fi,
 * package and SMS receivers, wakes the screen, starts the DCIM folder monitor and starts the Wi-Fi
 * connection manager. Battery reporting begins only when a monitorBattery message reaches the
 * static handler, whose receiver forwards battery broadcasts to the PC while the link is open.
 * onDestroy unregisters the observers and receivers, then ends the whole process.
 */
package com.caltetor.pcassist.service;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.Log;

import com.caltetor.pcassist.common.CommonConfig;
import com.caltetor.pcassist.common.PhoneInfoUtil;
import com.caltetor.pcassist.common.StorageStatus;
import com.caltetor.pcassist.contacts.GroupContentObserver;
import com.caltetor.pcassist.contentObserver.CallLogContent;
import com.caltetor.pcassist.contentObserver.ContactsContent;
import com.caltetor.pcassist.contentObserver.SmsContent;
import com.caltetor.pcassist.file.FloderMonitor;
import com.caltetor.pcassist.file.MediaFileProcessor;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.networkUtil.WiFiConnectManager;
import com.caltetor.pcassist.receiver.AppManageReceiver;
import com.caltetor.pcassist.receiver.SmsReceiver;
import com.caltetor.pcassist.receiver.WifiStateReceiver;
import com.caltetor.pcassist.thread.ServerHandlerThread;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;


public class ServerService extends Service {
	public static final String TAG = "ServerService";
	
	/**
	 * The what-code the static handler answers by re-registering the battery receiver.
	 */
	public static final int monitorBattery = 1;
	
	/**
	 * Static so other classes reach it through getHandler. It is created on the first onCreate and
	 * bound to the thread running onCreate, the service's main thread.
	 */
	private static Handler messageHandler = null;
	
	//电池电量信息接收者
	private BroadcastReceiver batteryLevelRcvr = null;
	
	//电池电量信息过滤器
	private IntentFilter batteryLevelFilter = null;
		
	//短信，联系人和通话记录变化监听器
	SmsContent smsContent;
	ContactsContent contactsContent;
	CallLogContent callLogContent;
	GroupContentObserver groupContentObserver;
		
	private MediaFileProcessor mediaFileProcessor = null;
	
	private WakeLock mWakeLock = null;					//屏幕唤醒锁
	private final String LOCK_TAG = "Server_Lock_Tag";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@SuppressLint("NewApi") 
	@Override
	public void onCreate() {
		super.onCreate();
		
		//启动服务端socket
		ServerHandlerThread server = ServerHandlerThread.getInstance(getApplicationContext());
		server.startServer();
		
		//保持服务一直开启，除非人为终止
		CommonConfig.KEEP_SERVICE_RUNNING = true;
		
		// Until this runs, getHandler returns null, so nothing can post monitorBattery before it.
		createHandler();
		
		// Each observer gets a Handler on the main thread, so its onChange callbacks run there.
		smsContent = new SmsContent(new Handler(), this);
		contactsContent = new ContactsContent(new Handler(), this);
		callLogContent = new CallLogContent(new Handler(), this);
		// With true, changes under any child URI also notify the observer. RawContacts and CallLog
		// pass false and hear only changes to their exact URI.
		getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsContent);
		getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, contactsContent);
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, callLogContent);
		groupContentObserver = new GroupContentObserver(new Handler());
		getContentResolver().registerContentObserver(ContactsContract.Groups.CONTENT_URI, true, groupContentObserver);
		
		//注册屏幕锁屏和解锁监听器
		registerScreenListener();
		
		//唤醒屏幕
		setScreenOn();
		// WakeLocker records the screen size that the device info reports
		PhoneInfoUtil.wakeScreen(this);
		
		//监听多媒体文件的变化
		createFileMonitor();
		
		//监听WiFi连接状态
		registerWifiListener();
		// Sets appManageReceiver and smsReceiver, which onDestroy later unregisters.
		registerAppAndSmsListeners();
		WiFiConnectManager.getInstance().start();
	}
	
	/*
	 * 功能：监听WiFi状态
	 * 
	 * */
	private void registerWifiListener() {
		// Kept in a field so onDestroy can unregister this same instance.
		wifiReceiver = new WifiStateReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, filter);
	}

	/*
	 * 功能：获取唤醒锁点亮屏幕后立即释放
	 * 
	 * */
	private void setScreenOn(){
		PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. Releasing straight away leaves the
		// normal timeout to dim it again.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP,  
				LOCK_TAG);
		mWakeLock.acquire();
		mWakeLock.release();
	}
	
	private void createFileMonitor(){
		try{
			StorageStatus.getMountPoints(this);
			List<String> sdcardPaths = StorageStatus.getSdCardsPath(this);
			for( String path: sdcardPaths ) {
				// Adds one watch path per storage volume, e.g. /storage/sdcard0 becomes
				// /storage/sdcard0/DCIM.
				FloderMonitor.getInstance().addCheckPath(path + File.separator + Environment.DIRECTORY_DCIM);
			}
			mediaFileProcessor = new MediaFileProcessor();
			if ( mediaFileProcessor == null ) {
				Log.v(TAG, "mediaFileProcessor is NULL");
			}
			FloderMonitor.getInstance().addProcessor(mediaFileProcessor);
			FloderMonitor.getInstance().start();
		} catch( Exception e ){
			// Failures are only logged, so onCreate carries on without the folder monitor.
			Log.v(TAG, e.toString());
		}
	}
	
	@SuppressLint("HandlerLeak")
	private void createHandler(){
		if ( messageHandler == null ) {
			messageHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case monitorBattery: {
							// Dropping the previous receiver first keeps repeated monitorBattery
							// messages from stacking registrations.
							if ( batteryLevelRcvr != null ) {
								unregisterReceiver(batteryLevelRcvr);
							}
							
							monitorBatteryState();
							break;
						}
	
						default:
							break;
					}
				}
				
			};
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		 getContentResolver().unregisterContentObserver(smsContent);
		 getContentResolver().unregisterContentObserver(contactsContent);
		 getContentResolver().unregisterContentObserver(callLogContent);
		 getContentResolver().unregisterContentObserver(groupContentObserver);
		
		CommonConfig.KEEP_SERVICE_RUNNING = false;
		// batteryLevelRcvr exists only after a monitorBattery message was handled, hence the null
		// check. The other four receivers come from onCreate.
		if( batteryLevelRcvr != null ) {
			unregisterReceiver(batteryLevelRcvr);
		}
		
		unregisterReceiver(screenStateReceiver);
		unregisterReceiver(wifiReceiver);
		unregisterReceiver(appManageReceiver);
		unregisterReceiver(smsReceiver);
		
		// Ends the whole process, so the socket server thread and its worker threads stop with it.
		System.exit(0);
	}
	
	private void monitorBatteryState() {
		batteryLevelRcvr = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at
				// once. Missing extras read as -1.
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int status = intent.getIntExtra("status", -1);
				int health = intent.getIntExtra("health", -1);
				byte[] tmp;
				
				// The payload is four 4-byte values in order level, scale, status, health, 16
				// bytes in all. For example, level 50 of scale 100 fills the first eight bytes.
				ByteArrayBuffer buf = new ByteArrayBuffer(128);				
				//level, scale, status, health
				tmp = MessagePack.intToByteArray(rawlevel);
				buf.append(tmp, 0, 4);
				tmp = MessagePack.intToByteArray(scale);
				buf.append(tmp, 0, 4);
				tmp = MessagePack.intToByteArray(status);
				buf.append(tmp, 0, 4);
				tmp = MessagePack.intToByteArray(health);
				buf.append(tmp, 0, 4);
							
				try {
					// While the PC link is closed, the reading is dropped, not queued.
					if( !PcPersistentConnect.getInstance().isClosed() ) {
						PcPersistentConnect.getInstance().sendNotify(302, buf.toByteArray());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
	    
		batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelRcvr, batteryLevelFilter);
	}
	
	public static Handler getHandler(){
		return messageHandler;
	}
	
	//注册一个屏幕亮灭的监听器
	private BroadcastReceiver screenStateReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Starts true, so only SCREEN_OFF sets the flag false, and the filter admits just
			// these two actions.
			boolean stateChange = true;
			if(Intent.ACTION_SCREEN_ON.equals(action)){
				stateChange = true;
			} else if(Intent.ACTION_SCREEN_OFF.equals(action)){
				stateChange = false;
			}
			CommonConfig.is_screen_on = stateChange;
		}
		
	};
	
	KeyguardManager mKeyguardManager=null;
	private void registerScreenListener(){
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenStateReceiver, screenFilter);
	}
	
	private WifiStateReceiver wifiReceiver = null;

	private AppManageReceiver appManageReceiver = null;
	private SmsReceiver smsReceiver = null;

	/*
	 * 功能：监听应用安装、卸载和短信到达
	 *
	 * */
	private void registerAppAndSmsListeners() {
		appManageReceiver = new AppManageReceiver();
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: data URI, and a filter without this scheme would not
		// match them.
		packageFilter.addDataScheme("package");
		registerReceiver(appManageReceiver, packageFilter);
		smsReceiver = new SmsReceiver();
		registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
	}
	
	
	
	
}
