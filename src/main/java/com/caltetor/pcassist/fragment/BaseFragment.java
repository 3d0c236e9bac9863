/*
 * Abstract support fragment whose subclasses must each report a name string.
 */
package com.caltetor.pcassist.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
	public abstract String getFragmentName();
}
