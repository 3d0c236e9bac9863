/*
 * Hosts a single fragment chosen by the string extra stored under INTENT_TYPE. Only class names in
 * fragmentSet are honored. A missing extra, an unknown name or a missing bundle falls back to
 * ConnectHelperFragment, which is then placed in R.id.container by one replace transaction.
 */
package com.caltetor.pcassist.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.caltetor.pcassist.R;
import com.caltetor.pcassist.fragment.connect.ConnectDoneFragment;
import com.caltetor.pcassist.fragment.connect.ConnectHelperFragment;

import java.util.HashSet;

public class FragmentActivity extends BaseActivity {
	
	// 允许启动到Fragment
	private HashSet<String> fragmentSet = new HashSet<String>();
	
	/**
	 * The set works as an allow-list. initFragment must still build each allowed class by hand, so
	 * a name added here also needs its own branch below.
	 */
	public FragmentActivity() {
		fragmentSet.clear();
		fragmentSet.add(ConnectDoneFragment.class.getName());
		fragmentSet.add(ConnectHelperFragment.class.getName());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		initFragment();
	}
	
	private void initFragment() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String fragmentToStart = bundle == null ? null : bundle.getString(INTENT_TYPE);
		Fragment fragment = null;
		if(fragmentToStart != null && fragmentSet.contains(fragmentToStart)) {
			if(fragmentToStart.equals(ConnectDoneFragment.class.getName())) {
				fragment = new ConnectDoneFragment();
			} else if(fragmentToStart.equals(ConnectHelperFragment.class.getName())) {
				// ConnectHelperFragment takes this activity's support FragmentManager in its
				// constructor.
				fragment = new ConnectHelperFragment(getSupportFragmentManager());
			}
		}
		
		if(fragment == null) {
			fragment = new ConnectHelperFragment(getSupportFragmentManager());
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, fragment);
		transaction.commit();
	}
}
