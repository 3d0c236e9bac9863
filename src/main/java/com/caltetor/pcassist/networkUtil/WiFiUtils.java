package com.caltetor.pcassist.networkUtil;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.caltetor.pcassist.common.RootTools;

public class WiFiUtils {
	// adbd listens on this TCP port while adb over Wi-Fi is on
	private static final int ADB_TCP_PORT = 5555;
	private WifiManager wifiManager;

	public WiFiUtils(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * True when Wi-Fi is enabled.
	 */
	public boolean checkWifiState() {
		return wifiManager.isWifiEnabled();
	}

	/**
	 * The phone's Wi-Fi address as a dotted IPv4 string.
	 */
	public String getWifiIp() {
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/**
	 * Restarts adbd listening on TCP, through root; true when the root command succeeded.
	 */
	public boolean adbStart(Context context) {
		return restartAdbd(ADB_TCP_PORT);
	}

	/**
	 * Restarts adbd without TCP, through root; true when the root command succeeded.
	 */
	public boolean adbStop(Context context) {
		return restartAdbd(-1);
	}

	private boolean restartAdbd(int port) {
		return RootTools.runRootCommand("setprop service.adb.tcp.port " + port + " && stop adbd && start adbd");
	}
}
