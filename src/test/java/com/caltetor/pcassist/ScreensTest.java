/*
 * Drives the app's screens under Robolectric and checks what each action leaves behind. Each test
 * starts a fresh MainActivity through a kept ActivityController, clicks views or drawer items, and
 * idles the main looper so fragment commits and posted work run. It then checks which fragment
 * sits in R.id.container, what labels read, and which services, activities, toasts or clipboard
 * clips resulted. Recreating through the controller, as on a rotation, checks that the shown
 * screen survives. The QR tests write a PNG where CaptureActivity reads its camera image, run the
 * capture with the scan request, and hand its result back to MainActivity.
 */
package com.caltetor.pcassist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltetor.pcassist.activity.BaseActivity;
import com.caltetor.pcassist.activity.FragmentActivity;
import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.activity.WakeLocker;
import com.caltetor.pcassist.common.CommonConfig;
import com.caltetor.pcassist.fragment.AboutFragment;
import com.caltetor.pcassist.fragment.FeedbackFragment;
import com.caltetor.pcassist.fragment.connect.ConnectDoneFragment;
import com.caltetor.pcassist.fragment.connect.ConnectHelperFragment;
import com.caltetor.pcassist.fragment.connect.ConnectStepAdapter;
import com.caltetor.pcassist.service.ServerService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.simple.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The activity under test; it is reassigned after every recreate, so the helpers below read
	 * views of the newest instance.
	 */
	private MainActivity main;

	/**
	 * Kept after setup so recreate() can destroy and rebuild the activity with its saved state.
	 */
	private org.robolectric.android.controller.ActivityController<MainActivity> controller;

	@Before
	public void startApp() {
		// Runs before the activity is built, so the reset is in place when the new MainActivity
		// starts.
		TestSupport.resetScreens();
		// setup() takes the activity through create, start and resume, so views and the first
		// fragment exist when it returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	/**
	 * Idles the main looper first, because fragment transactions are posted and the container
	 * would otherwise still hold the previous fragment; returns null if the container is empty.
	 */
	private Fragment shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Casts the view to TextView, so the id must name a TextView in the current activity.
	 */
	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsGuideDrawerAndAsksForService() {
		assertTrue(main.getSupportActionBar().isShowing());
		assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		assertTrue(shown() instanceof ConnectHelperFragment);
		// Starting MainActivity starts ServerService; getNextStartedService pops the earliest
		// recorded start, so a second call would return the next one.
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(ServerService.class.getName(), service.getComponent().getClassName());

		// Wi-Fi chosen, then the phone is turned on step 2
		main.findViewById(R.id.btn_selectWifi).performClick();
		// Idling here applies the page change before recreate() saves state, so the rebuilt guide
		// can come back on step 2.
		shown();
		main = controller.recreate().get();
		assertTrue(shown() instanceof ConnectHelperFragment);
		assertEquals("Step 2", text(R.id.label_step));
		assertEquals(main.getString(R.string.label_conn_wifi_step2), text(R.id.label_step_desc));
	}

	@Test
	public void guideTypeButtonsSwitchStepsAndLabelFollowsPage() {
		shown();
		assertEquals("Step 1", text(R.id.label_step));
		main.findViewById(R.id.btn_selectWifi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The Wi-Fi button moves the pager to index 1, and the label shows index plus one, "Step
		// 2".
		assertEquals(1, ConnectHelperFragment.viewPager.getCurrentItem());
		assertEquals(ConnectStepAdapter.WifiConnType, ConnectHelperFragment.adapter.getCategory());
		assertEquals("Step 2", text(R.id.label_step));
		assertEquals(main.getString(R.string.label_conn_wifi_step2), text(R.id.label_step_desc));

		ConnectHelperFragment.viewPager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.btn_selectusb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConnectStepAdapter.UsbConnType, ConnectHelperFragment.adapter.getCategory());
		// Index 2 reads "Step 3" with the USB step-3 text, which shows the adapter now holds the
		// USB steps.
		ConnectHelperFragment.viewPager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Step 3", text(R.id.label_step));
		assertEquals(main.getString(R.string.label_usb_step3), text(R.id.label_step_desc));
	}

	/**
	 * The drawer fragment's root view is a ListView; position serves as both position and id, and
	 * getChildAt needs that row laid out. Here 0 opens the guide, 1 the scanner, 2 feedback and 3
	 * about.
	 */
	private void pickDrawerItem(int position) {
		ListView items = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		items.performItemClick(items.getChildAt(position), position, position);
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		pickDrawerItem(3);
		assertTrue(shown() instanceof AboutFragment);
		// turned, the phone keeps the screen that was shown
		main = controller.recreate().get();
		assertTrue(shown() instanceof AboutFragment);
		pickDrawerItem(2);
		assertTrue(shown() instanceof FeedbackFragment);
		pickDrawerItem(0);
		assertTrue(shown() instanceof ConnectHelperFragment);
		pickDrawerItem(1);
		// Position 1 shows no fragment; it starts CaptureActivity for a result.
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
	}

	/**
	 * Runs the whole scan round trip. It takes the request intent, builds CaptureActivity with it,
	 * and requires that activity to finish during setup. It then passes its result code and data
	 * back to main as an activity result, and idles so main's handling, such as a toast, runs
	 * before returning.
	 */
	private Activity scan() {
		pickDrawerItem(1);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		assertTrue(capture.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return capture;
	}

	@Test
	public void qrScanToastsTheDecodedText() throws Exception {
		// Encodes a 200x200 QR code of the text into the file CaptureActivity.cameraImage names;
		// the toast must match the encoded text exactly.
		MatrixToImageWriter.writeToPath(new QRCodeWriter().encode("pcassist pairing 42", BarcodeFormat.QR_CODE, 200, 200),
				"png", CaptureActivity.cameraImage().toPath());
		Activity capture = scan();
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals("pcassist pairing 42", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qrScanOfImageWithoutCodeIsCanceled() throws Exception {
		// A fresh BitMatrix has no set bits, so the image holds no code; the capture ends canceled
		// and main shows no toast.
		MatrixToImageWriter.writeToPath(new com.google.zxing.common.BitMatrix(200, 200), "png",
				CaptureActivity.cameraImage().toPath());
		Activity capture = scan();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aboutShowsVersionAndCopiesContacts() {
		pickDrawerItem(3);
		shown();
		assertEquals("Version 1.0", text(R.id.app_version));
		// Clicking the QQ text copies about_contact_qq_orig and toasts toast_clipboard; the Weibo
		// click then replaces the clip with its own string.
		main.findViewById(R.id.about_qq_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(main.getString(R.string.about_contact_qq_orig), clipboard.getPrimaryClip().getItemAt(0).getText());
		assertEquals(main.getString(R.string.toast_clipboard), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.about_weibo_text).performClick();
		assertEquals(main.getString(R.string.about_contact_weibo_orig), clipboard.getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void feedbackChoiceIsExclusiveAndSubmitNeedsContactThenMails() {
		pickDrawerItem(2);
		shown();
		// Like starts selected, and choosing dislike clears it, so only one choice is selected at
		// a time.
		assertTrue(main.findViewById(R.id.feedback_btn_like).isSelected());
		main.findViewById(R.id.feedback_btn_dislike).performClick();
		assertTrue(main.findViewById(R.id.feedback_btn_dislike).isSelected());
		assertFalse(main.findViewById(R.id.feedback_btn_like).isSelected());

		((EditText) main.findViewById(R.id.feedback_words)).setText("works well");
		// With words but no contact, submit only toasts feedback_need_contact and starts no
		// activity.
		main.findViewById(R.id.btn_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.feedback_need_contact), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		((EditText) main.findViewById(R.id.feedback_contact)).setText("me@example.org");
		main.findViewById(R.id.btn_submit).performClick();
		// Once a contact is set, submit starts a chooser wrapping ACTION_SEND. Its text carries
		// both the words and the contact, and its subject names the dislike choice.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("works well"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("me@example.org"));
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains(main.getString(R.string.feedback_dislike)));
	}

	@Test
	public void fragmentActivityOpensNamedFragmentOrGuide() {
		// The INTENT_TYPE extra carries a fragment class name for FragmentActivity to show;
		// without the extra it falls back to the guide.
		Intent named = new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)
				.putExtra(BaseActivity.INTENT_TYPE, ConnectDoneFragment.class.getName());
		FragmentActivity done = Robolectric.buildActivity(FragmentActivity.class, named).setup().get();
		assertTrue(done.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConnectDoneFragment);
		FragmentActivity plain = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		assertTrue(plain.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConnectHelperFragment);
	}

	@Test
	public void wakeLockerRecordsScreenSizeAndFinishes() {
		// wakeScreen starts an activity from the application context, and that intent is used to
		// build WakeLocker. WakeLocker finishes during setup and leaves the display size in
		// CommonConfig; the > 0 check rules out both sides being zero.
		com.caltetor.pcassist.common.PhoneInfoUtil.wakeScreen(RuntimeEnvironment.getApplication());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		WakeLocker locker = Robolectric.buildActivity(WakeLocker.class, started).setup().get();
		assertTrue(locker.isFinishing());
		assertEquals(main.getResources().getDisplayMetrics().widthPixels, CommonConfig.screen_width);
		assertEquals(main.getResources().getDisplayMetrics().heightPixels, CommonConfig.screen_height);
		assertTrue(CommonConfig.screen_width > 0);
	}
}
