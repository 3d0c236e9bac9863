package com.caltetor.pcassist.activity;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Extra naming the fragment class that FragmentActivity opens.
	 */
	public static final String INTENT_TYPE = "fragment_type";
}
