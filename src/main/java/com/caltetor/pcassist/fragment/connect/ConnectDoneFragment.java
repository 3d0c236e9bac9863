/*
 * Builds the connected screen from the connection type held in PcPersistentConnect. For WiFi it
 * sets the WiFi title, description and icon, shows both buttons with OK disabled, and lets cancel
 * close the WiFi connection. Any other type is treated as USB: both buttons are hidden and the USB
 * icon is shown.
 */
package com.caltetor.pcassist.fragment.connect;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltetor.pcassist.R;
import com.caltetor.pcassist.fragment.BaseFragment;
import com.caltetor.pcassist.networkUtil.ConnectType;
import com.caltetor.pcassist.networkUtil.PcPersistentConnect;
import com.caltetor.pcassist.networkUtil.WiFiConnectManager;

public class ConnectDoneFragment extends BaseFragment {

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.connected_done, null);
        ImageButton cancelButton = (ImageButton)view.findViewById(R.id.btn_cancel_conn);
        ImageButton okButton = (ImageButton)view.findViewById(R.id.btn_ok_conn);
        ImageView imageView = (ImageView)view.findViewById(R.id.conntype_image);
        
        // The listener is set for both types, but only a visible button can be tapped, so it acts
        // only in the WiFi case.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	WiFiConnectManager.getInstance().closeWifiConnect();
            }
        });
        
        // Read only here, when the view is built.
        int conntype = PcPersistentConnect.getInstance().getConnectType();
        if(conntype == ConnectType.WIFI) {
            // wifi
            ((TextView)view.findViewById(R.id.label_conn_title)).setText(R.string.label_conn_wifi);
            ((TextView)view.findViewById(R.id.label_conn_desc)).setText(R.string.label_conn_wifi_desc);
            imageView.setImageResource(R.drawable.wifi);

            cancelButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            // Cancel is the one working button; OK stays visible but cannot be tapped.
            okButton.setEnabled(false);
        }
        else {
            // usb
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.INVISIBLE);
            imageView.setImageResource(R.drawable.usb_icon);
        }

		return view;
	}

	@Override
	public String getFragmentName() {
		return ConnectDoneFragment.class.getName();
	}

}
