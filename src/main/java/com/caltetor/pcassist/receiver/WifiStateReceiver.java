/*
 * Broadcast receiver that turns two Wi-Fi intents into one connected-or-not decision and passes it
 * to the WiFiConnectManager singleton. Other actions and unclear states are ignored.
 */
package com.caltetor.pcassist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.caltetor.pcassist.networkUtil.WiFiConnectManager;

/**
 * Turns the Wi-Fi discovery on when Wi-Fi connects and off when it goes away.
 */
public class WifiStateReceiver extends BroadcastReceiver {
	public WifiStateReceiver(Context context) {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Null means no decision; the receiver acts only on a definite connected or disconnected
		// state.
		Boolean connected = null;
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			// A network-state change counts as connected only when the network info says so, and a
			// missing extra leaves the decision null.
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info != null)
				connected = info.isConnected();
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// Only the enabled and disabled states decide. The enabling, disabling and unknown
			// states leave the decision null, and so does a missing extra, which defaults to
			// unknown.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if (state == WifiManager.WIFI_STATE_ENABLED)
				connected = true;
			else if (state == WifiManager.WIFI_STATE_DISABLED)
				connected = false;
		}
		if (connected == null)
			return;
		if (connected)
			WiFiConnectManager.getInstance().tryStartWifiBroadcastService();
		else
			WiFiConnectManager.getInstance().tryStopWifiBroadcastService();
	}
}
