/*
 * Supplies the three guide pages to the pager, picking USB or WiFi pages by the current category.
 * Page 0 is always the selection page built once in the constructor. Pages 1 and 2 are built fresh
 * on each getItem call for the current category and stored in fragmentTable by step key. Because
 * getItemPosition returns POSITION_NONE, the pager rebuilds every page whenever
 * notifyDataSetChanged is called.
 */
package com.caltetor.pcassist.fragment.connect;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.Hashtable;

/**
 * 连接步骤页适配器
 * 
 */
public class ConnectStepAdapter extends FragmentStatePagerAdapter {

	public ConnectStepAdapter(FragmentManager fm) {
		super(fm);
		fragmentTable = new Hashtable<Integer, Fragment>();
		fragmentTable.put(0, ConnectHelperPageGenerator
				.instance(ConnectHelperPageGenerator.STEP_SELECT));
	}

	/**
	 * Keys: 0 is the selection page, 1 and 2 the USB steps, 3 and 4 the WiFi steps.
	 */
	private Hashtable<Integer, Fragment> fragmentTable = null;

	private final int count = 3;

	/**
	 * USB until setCategory is called.
	 */
	private int _category = UsbConnType;
	public final static int UsbConnType = 0;
	public final static int WifiConnType = 1;

	@Override
	public Fragment getItem(int position) {

		int step = position;
		Fragment fragment = null;

		if (_category == WifiConnType && position > 0) {
			// wifi step pages follow the usb step pages in the table
			step += 2;
		}

		if (fragmentTable.containsKey(step)) {
			fragment = fragmentTable.get(step);
		}

		// Only position 0 is served from the table; positions 1 and 2 always get a new fragment,
		// which replaces the stored one.
		if (position < count && position > 0) {
			switch (step) {
			case 1:
				fragment = ConnectHelperPageGenerator
						.instance(ConnectHelperPageGenerator.STEP_USB_2);
				break;
			case 2:
				fragment = ConnectHelperPageGenerator
						.instance(ConnectHelperPageGenerator.STEP_USB_3);
				break;
			case 3:
				fragment = ConnectHelperPageGenerator
						.instance(ConnectHelperPageGenerator.STEP_WIFI_2);
				break;
			case 4:
				fragment = ConnectHelperPageGenerator
						.instance(ConnectHelperPageGenerator.STEP_WIFI_3);
				break;
			default:
				break;
			}
			fragmentTable.put(step, fragment);
		}
		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page reports POSITION_NONE, so notifyDataSetChanged drops and recreates them all
		// and a category change shows the other set.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return count;
	}

	public void setCategory(int category) {
		_category = category;
	}

	public int getCategory() {
		return _category;
	}

}
