package com.caltetor.pcassist;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.fragment.connect.ConnectHelperFragment;
import com.caltetor.pcassist.service.ServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void startShowsGuideDrawerAndAsksForService() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(activity.getSupportActionBar());
		assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(shown instanceof ConnectHelperFragment);
		Intent service = Shadows.shadowOf(activity).getNextStartedService();
		assertEquals(ServerService.class.getName(), service.getComponent().getClassName());
	}
}
