/*
 * Builds the drawer's list from a string array. On a tap it closes the drawer and passes the class
 * name at the same index to the hosting activity, which must implement the callback interface. The
 * activity has to call setUp once the layout exists. setUp creates the ActionBarDrawerToggle that
 * the configuration and options handlers use, so setUp must run before either handler.
 */
package com.caltetor.pcassist.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caltetor.pcassist.R;
import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.fragment.connect.ConnectHelperFragment;

/**
 * The global navigation drawer: its items hand the class name of the chosen screen to the
 * activity.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * The activity receives a class name taken from ITEM_CLASS_NAMES, not a list position.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(String fragmentName);
	}

	// in the order of R.array.navigation_items
	private static final String[] ITEM_CLASS_NAMES = { ConnectHelperFragment.class.getName(),
			MainActivity.QRCODE_ACTIVITY_CLASS_NAME, FeedbackFragment.class.getName(),
			AboutFragment.class.getName() };

	/**
	 * Set while the fragment is attached and null after onDetach, which is why selectItem checks
	 * it.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement
		// NavigationDrawerCallbacks.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets this fragment join options-menu handling, so onOptionsItemSelected receives the
		// home button tap for the toggle.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(inflater.getContext());
		listView.setBackgroundColor(0xFFF5F5F5);
		// List position i maps to ITEM_CLASS_NAMES[i], so both arrays must have the same length;
		// for example, position 1 hands over the QR code activity name.
		listView.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
				android.R.layout.simple_list_item_1, android.R.id.text1,
				getResources().getStringArray(R.array.navigation_items)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return listView;
	}

	public boolean isDrawerOpen() {
		// Returns false before setUp, when no drawer layout is known yet.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Joins this fragment to the drawer layout and puts the drawer toggle on the action bar.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// fragmentId is the drawer container's view id in the activity layout, and closeDrawer and
		// isDrawerOpen act on that view.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// setUp requires the activity to have a support action bar.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Rebuilding the menu on close and on open lets the activity show different items
				// depending on the drawer state.
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getActivity().supportInvalidateOptionsMenu();
			}
		};
		// syncState is posted so it runs after the layout has restored its drawer state, which
		// keeps the toggle icon in step.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}

	private void selectItem(int position) {
		if (mDrawerLayout != null) {
			// The drawer closes before the callback runs, so the chosen screen appears with the
			// drawer shut.
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(ITEM_CLASS_NAMES[position]);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button tap to open or close the drawer, and other items
		// fall through to the default handling.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
