/*
 * Shows the About page: the app version and two contact entries that copy their text to the
 * clipboard when tapped.
 */
package com.caltetor.pcassist.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltetor.pcassist.R;
import com.caltetor.pcassist.common.CommUtils;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

	private View rootView;
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; the view is kept in rootView so onActivityCreated can find the
		// version label.
		rootView = inflater.inflate(R.layout.fragment_about, null);
		
		TextView weiboText = (TextView) rootView.findViewById(R.id.about_weibo_text);
		weiboText.setOnClickListener(this);
		
		TextView qqText = (TextView) rootView.findViewById(R.id.about_qq_text);
		qqText.setOnClickListener(this);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		TextView versionLabel = (TextView) rootView.findViewById(R.id.app_version);
		// The about_version label is followed directly by the version name; no separator is added
		// here.
		String text = this.getResources().getString(R.string.about_version) + CommUtils.getVerionName();
		versionLabel.setText(text);
	}
	
	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.about_weibo_text){
			CommUtils.setClipbroad(getResources().getString(R.string.about_contact_weibo_orig));
		}else if (v.getId() == R.id.about_qq_text){
			CommUtils.setClipbroad(getResources().getString(R.string.about_contact_qq_orig));
		}
		// The toast follows either click, since only the two contact views carry this listener.
		CommUtils.sendToast(getResources().getString(R.string.toast_clipboard));
	}

	@Override
	public String getFragmentName() {
		return AboutFragment.class.getName();
	}

	
}
