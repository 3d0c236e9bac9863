package com.caltetor.pcassist;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltetor.pcassist.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: the app under Robolectric, as a phone would run it, serving the PC for the
 * given number of seconds (-Dseconds, 60 when not given). Not part of the plain test run. The
 * user's taps on the phone's screen come as lines added to target/taps (-Dtaps for another file).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	private static MainActivity main;

	@Test
	public void serve() throws Exception {
		int seconds = Integer.getInteger("seconds", 60);
		main = TestSupport.startApp();
		System.out.println("pcassist is running: TCP " + TestSupport.TCP_PORT + " (PC commands), UDP "
				+ TestSupport.UDP_PORT + " (pairing requests), for " + seconds + " s; phone storage: "
				+ Environment.getExternalStorageDirectory());
		String[] screen = { "" };
		File taps = new File(System.getProperty("taps", "target/taps"));
		taps.delete();
		int[] done = { 0 };
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.waitFor(() -> {
			// the user's taps, one a line
			List<String> lines = taps.exists() ? readLines(taps) : new ArrayList<String>();
			for (; done[0] < lines.size(); done[0]++)
				tap(lines.get(done[0]).trim());
			// tell what the phone shows whenever it changes
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
			TextView status = (TextView) main.findViewById(R.id.conn_status);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			String now = (shown == null ? "" : shown.getClass().getSimpleName())
					+ (status == null ? "" : ": " + status.getText())
					+ (dialog == null || !dialog.isShowing() ? "" : "; dialog: " + shadowOf(dialog).getTitle()
							+ (shadowOf(dialog).getMessage() == null ? "" : ": " + shadowOf(dialog).getMessage()) + items(dialog))
					+ (ShadowToast.getLatestToast() == null ? "" : "; toast: " + ShadowToast.getTextOfLatestToast())
					+ (shadowOf(notifications).getAllNotifications().isEmpty() ? "" : "; notification: connected");
			if (!now.equals(screen[0]))
				System.out.println("screen: " + now);
			screen[0] = now;
			return false;
		}, seconds * 1000L);
		TestSupport.stopApp();
		System.out.println("pcassist stopped");
	}

	/** A list dialog's items, numbered as "pick" takes them, the checked one marked with a star. */
	private static String items(AlertDialog dialog) {
		ListView list = dialog.getListView();
		String items = "";
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
			items += (i == 0 ? ": " : ", ") + (i + 1) + (list.getCheckedItemPosition() == i ? "* " : " ") + list.getAdapter().getItem(i);
		return items;
	}

	private static List<String> readLines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}

	/**
	 * "menu <title>" chooses a menu item, "pick <n>" the dialog's n-th list item, "text <words>" types
	 * into the dialog, "ok" or "cancel" presses one, and "turn" turns the phone.
	 */
	private static void tap(String line) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		boolean inDialog = dialog != null && dialog.isShowing();
		if (line.startsWith("menu "))
			TestSupport.chooseMenuItem(main, line.substring(5));
		else if (line.startsWith("pick ") && inDialog)
			shadowOf(dialog).clickOnItem(Integer.parseInt(line.substring(5)) - 1);
		else if (line.equals("turn"))
			main = TestSupport.turnPhone();
		else if (line.startsWith("text ") && inDialog)
			((EditText) shadowOf(dialog).getView()).setText(line.substring(5));
		else if (line.equals("ok") || line.equals("cancel")) {
			boolean ok = line.equals("ok");
			View button = inDialog ? dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
					: main.findViewById(ok ? R.id.btn_ok : R.id.btn_cancel);
			if (button != null)
				button.performClick();
		}
	}
}
