/*
 * Hosts the three-page connection guide: a ViewPager fed by ConnectStepAdapter, a page indicator,
 * and step title and description labels that follow the selected page. The pager and adapter live
 * in static fields so the pages built by ConnectHelperPageGenerator can switch the category and
 * change the page. Those fields are set when the view is created and cleared in onDestroyView. The
 * chosen USB or WiFi category is saved with the instance state and restored when the view is
 * rebuilt.
 */
package com.caltetor.pcassist.fragment.connect;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltetor.pcassist.R;
import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.fragment.BaseFragment;
import com.caltetor.pcassist.indicator.CirclePageIndicator;

/**
 * 辅助连接步骤页面
 * 
 */
public class ConnectHelperFragment extends BaseFragment {

	/**
	 * Static and shared with ConnectHelperPageGenerator; null while this fragment has no view.
	 */
	public static ViewPager viewPager = null;
	private FragmentManager fragmentManager = null;
	private TextView stepView = null;
	private TextView stepDescView = null;

	/**
	 * Shared the same way as viewPager; the page buttons check it for null before using it.
	 */
	public static ConnectStepAdapter adapter = null;

	/**
	 * Used when the fragment is recreated. The pager's pages are this fragment's children.
	 */
	public ConnectHelperFragment() {

	}
	
	/**
	 * Stores the given manager; initViewPager falls back to MainActivity.fragmentManager when none
	 * was given.
	 */
	public ConnectHelperFragment(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}


	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.responsive_frame, null);
		initViewPager(rootView, savedInstanceState);
		return rootView;
	}

	/**
	 * 初始化页面
	 */
	private void initViewPager(View rootView, Bundle savedInstanceState) {
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		stepView = (TextView) rootView.findViewById(R.id.label_step);
		stepDescView = (TextView) rootView.findViewById(R.id.label_step_desc);
		if ( fragmentManager == null ){
			fragmentManager = MainActivity.fragmentManager;
		}
		adapter = new ConnectStepAdapter(getChildFragmentManager());
		// a turned phone keeps the chosen connection type
		if (savedInstanceState != null)
			adapter.setCategory(savedInstanceState.getInt("category"));
		viewPager.setAdapter(adapter);

		// The page listener is attached further down, so the text for page 0 is set by hand here.
		setHelpText(0);
		viewPager.setCurrentItem(0);

		// Bind the page indicator to the view pager
		final CirclePageIndicator titleIndicator = (CirclePageIndicator) rootView
				.findViewById(R.id.indicator);
		titleIndicator.setViewPager(viewPager);

		titleIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int index) {
						setHelpText(index);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
	}

	/**
	 * 设置显示在辅助页面上的文字信息
	 * 
	 * @param index
	 */
	private void setHelpText(int index) {
		if (stepView != null) {
			String title = getResources().getString(R.string.label_step);
			// The step number shown is one-based: index 2 reads as the step label plus " 3".
			stepView.setText(title + " " + (index + 1));
		}

		if (stepDescView != null) {
			// Any index other than 0 to 2 leaves the description empty.
			String title = "";
			switch (index) {
			case 0:
				title = getResources().getString(R.string.label_page1_title);
				break;
			case 1:
				// The text for pages 1 and 2 depends on the category; page 0 reads the same for
				// both.
				if (adapter.getCategory() == ConnectStepAdapter.UsbConnType) {
					title = getResources().getString(
							R.string.label_usb_step2);
				} else {
					title = getResources().getString(
							R.string.label_conn_wifi_step2);
				}
				break;
			case 2:
				if (adapter.getCategory() == ConnectStepAdapter.UsbConnType) {
					title = getResources().getString(
							R.string.label_usb_step3);
				} else {
					title = getResources().getString(
							R.string.label_conn_wifi_step3);
				}
				break;
			default:
				break;
			}
			stepDescView.setText(title);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the statics makes the page buttons skip the pager and adapter updates once this
		// view is gone.
		viewPager = null;
		stepView = null;
		stepDescView = null;
		adapter = null;
	}

	@Override
	public String getFragmentName() {
		return ConnectHelperFragment.class.getName();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The adapter is null after onDestroyView, so the category is saved only while a view
		// exists.
		if (adapter != null)
			outState.putInt("category", adapter.getCategory());
	}
}
