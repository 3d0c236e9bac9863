package com.caltetor.pcassist;

import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.caltetor.pcassist.activity.MainActivity;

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
		MainActivity main = TestSupport.startApp();
		System.out.println("pcassist is running: TCP " + TestSupport.TCP_PORT + " (PC commands), UDP "
				+ TestSupport.UDP_PORT + " (pairing requests), for " + seconds + " s; phone storage: "
				+ Environment.getExternalStorageDirectory());
		String[] screen = { "" };
		TestSupport.waitFor(() -> {
			// tell what the phone shows whenever it changes
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
			TextView status = (TextView) main.findViewById(R.id.conn_status);
			String now = (shown == null ? "" : shown.getClass().getSimpleName())
					+ (status == null ? "" : ": " + status.getText());
			if (!now.equals(screen[0]))
				System.out.println("screen: " + now);
			screen[0] = now;
			return false;
		}, seconds * 1000L);
		TestSupport.stopApp();
		System.out.println("pcassist stopped");
	}
}
