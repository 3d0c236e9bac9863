package com.caltetor.pcassist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: the app under Robolectric, as a phone would run it, serving the PC for the
 * given number of seconds (-Dseconds, 60 when not given). Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void serve() throws Exception {
		int seconds = Integer.getInteger("seconds", 60);
		TestSupport.startApp();
		System.out.println("pcassist is running: TCP " + TestSupport.TCP_PORT + " (PC commands), UDP "
				+ TestSupport.UDP_PORT + " (pairing requests), for " + seconds + " s");
		TestSupport.waitFor(() -> false, seconds * 1000L);
		TestSupport.stopApp();
		System.out.println("pcassist stopped");
	}
}
