/*
 * Builds one guide page from a layout resource chosen by a step constant passed to instance. The
 * layout id is kept in rid and saved under "RID", so a page recreated through the public no-arg
 * constructor reloads the same layout. Only the connection-type selection page wires up buttons. A
 * tap there sets the category on the shared ConnectStepAdapter, rebuilds the pages, moves to page
 * 1 and posts the choice to MainActivity's handler.
 */
package com.caltetor.pcassist.fragment.connect;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.caltetor.pcassist.R;
import com.caltetor.pcassist.activity.MainActivity;

/**
 * 连接帮助步骤页面
 */
public class ConnectHelperPageGenerator extends Fragment {

	public ConnectHelperPageGenerator() {

	}

	/**
	 * Private, so a page gets its layout only through instance or from saved state.
	 */
	private ConnectHelperPageGenerator(int res) {
		rid = res;
	}

	/**
	 * 生成若干页
	 * 
	 * @param index
	 * @return
	 */
	public static Fragment instance(int index) {
		// Step values other than the five constants return null.
		Fragment fragment = null;
		switch (index) {
		case STEP_USB_2:
			fragment = new ConnectHelperPageGenerator(R.layout.usb_connect_step2);
			break;
		case STEP_USB_3:
			fragment = new ConnectHelperPageGenerator(R.layout.usb_connect_step3);
			break;
		case STEP_WIFI_2:
			fragment = new ConnectHelperPageGenerator(R.layout.wifi_connect_step2);
			break;
		case STEP_WIFI_3:
			fragment = new ConnectHelperPageGenerator(R.layout.wifi_connect_step3);
			break;
		case STEP_SELECT:
			fragment = new ConnectHelperPageGenerator(R.layout.select_connect_type);
			break;
		default:
			break;
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rid is 0 after recreation through the no-arg constructor, and the saved "RID" value
		// restores it.
		if (rid == 0) {
			if (savedInstanceState.containsKey("RID")) {
				rid = savedInstanceState.getInt("RID");
			}
		}

		View view = inflater.inflate(rid, null);
		// Only the selection page has buttons to wire.
		if (rid == R.layout.select_connect_type)
			initSelectButton(view);
		return view;
	}

	private int rid = 0;

	private void initSelectButton(View v) {
		ImageButton usbConnBtn = (ImageButton) v.findViewById(R.id.btn_selectusb);
		usbConnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The USB button passes false and the WiFi button passes true.
				onSelectButtonClick(false);
			}
		});

		ImageButton wifiConnBtn = (ImageButton) v.findViewById(R.id.btn_selectWifi);
		wifiConnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectButtonClick(true);
			}
		});
	}

	/**
	 * SelectConnect 界面的按钮点击处理
	 * 
	 * @param isWifi
	 */
	private void onSelectButtonClick(boolean isWifi) {
		// Skipped when ConnectHelperFragment has no view; the handler message below is still sent.
		if (ConnectHelperFragment.adapter != null) {
			if (isWifi) {
				ConnectHelperFragment.adapter
						.setCategory(ConnectStepAdapter.WifiConnType);
			} else {
				ConnectHelperFragment.adapter
						.setCategory(ConnectStepAdapter.UsbConnType);
			}
			// The adapter reports every page as POSITION_NONE, so this rebuilds pages 1 and 2 for
			// the new category.
			ConnectHelperFragment.adapter.notifyDataSetChanged();
			ConnectHelperFragment.viewPager.setCurrentItem(1);
		}

		if (MainActivity.handler != null) {
			Message msg = MainActivity.handler.obtainMessage(MainActivity.HDL_USB_WIFI_SELECTED);
			Bundle data = new Bundle();
			if (isWifi) {
				data.putInt("ConnType", ConnectStepAdapter.WifiConnType);
			} else {
				data.putInt("ConnType", ConnectStepAdapter.UsbConnType);
			}
			// The page index sent matches the setCurrentItem(1) call above.
			data.putInt("PaperIndex", 1);
			msg.setData(data);
			MainActivity.handler.sendMessage(msg);
		}
	}

	/**
	 * These are arguments to instance, not pager positions; ConnectStepAdapter maps positions onto
	 * them.
	 */
	public static final int STEP_USB_2 = 0;
	public static final int STEP_USB_3 = 1;
	public static final int STEP_WIFI_2 = 2;
	public static final int STEP_WIFI_3 = 3;
	public static final int STEP_SELECT = 4;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key must match the "RID" read in onCreateView.
		outState.putInt("RID", rid);
		super.onSaveInstanceState(outState);
	}

}
