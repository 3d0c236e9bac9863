/*
 * Checks how the app pairs with a PC found over UDP. requ() builds a discovery datagram carrying
 * an order character and two interleaved keys and sends it to the app's UDP port on loopback; the
 * tests then watch which fragment the main activity shows and what the status line says. A key
 * missing from the partner map raises a prompt whose OK saves the PC's key against the phone's net
 * key and turns on adb over TCP, while a stored key connects without asking. Connections are
 * checked through PcClient, getprop and WiFiConnectManager, and the last test pins when Setting
 * renews the net key.
 */
package com.caltetor.pcassist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltetor.pcassist.activity.BaseActivity;
import com.caltetor.pcassist.activity.FragmentActivity;
import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.common.ShellUtils;
import com.caltetor.pcassist.fragment.connect.ConnectDoneFragment;
import com.caltetor.pcassist.fragment.connect.ConnectHelperFragment;
import com.caltetor.pcassist.fragment.connect.WifiConnectFragment;
import com.caltetor.pcassist.networkUtil.Setting;
import com.caltetor.pcassist.networkUtil.WiFiConnectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	/**
	 * Twenty-five chars, the same length the last test requires of the net key, so interleave can
	 * pair the two char by char.
	 */
	private static final String PARTNER = "PCKEY0123456789ABCDEFGHIJ";
	private MainActivity main;

	@Before
	public void start() {
		main = TestSupport.startApp();
		// Each test begins only once discovery is active and the UDP port is held, which may take
		// up to ten seconds.
		assertTrue(TestSupport.waitFor(() -> WiFiConnectManager.getInstance().isActive() && udpServerUp(), 10000));
	}

	@After
	public void stop() throws Exception {
		TestSupport.stopApp();
		new java.io.File(System.getenv("PCASSIST_PROPS")).delete();
	}

	/**
	 * Tells whether the app holds the UDP port by trying to bind it. A successful bind means the
	 * port is free, and the probe closes at once so it never blocks the app; any bind failure
	 * counts as held.
	 */
	private static boolean udpServerUp() {
		try (DatagramSocket probe = new DatagramSocket(TestSupport.UDP_PORT)) {
			return false;
		} catch (IOException taken) {
			return true;
		}
	}

	/**
	 * Writes the length in UTF-8 bytes, not chars, then the bytes, the same layout PcClient uses
	 * for strings.
	 */
	private static void string(DataOutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/** A PC's pairing request, as its discovery sends it to UDP 11112. */
	static void requ(String key, String pcName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The request opens with Integer.MAX_VALUE and the text REQU; the truncated datagram in
		// the background test repeats exactly this opening.
		out.writeInt(Integer.MAX_VALUE);
		string(out, "REQU");
		out.writeInt(1);
		// Written byte-reversed, so this one field reads as little-endian while the rest of the
		// packet is big-endian.
		out.writeInt(Integer.reverseBytes(5037));
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(51670);
		string(out, "1.0");
		out.writeInt(1);
		out.writeInt(0);
		out.writeInt(0);
		string(out, key);
		out.writeInt(1);
		string(out, pcName);
		try (DatagramSocket pc = new DatagramSocket()) {
			byte[] data = bytes.toByteArray();
			pc.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), TestSupport.UDP_PORT));
		}
	}

	/** The key a paired PC sends: the order char, then the two keys' chars in turn. */
	static String interleave(char order, String first, String second) {
		// Order char first, then one char of each key in turn: interleave('1', "AB", "CD") gives
		// "1ACBD". The second key must be at least as long as the first; its extra chars are
		// dropped, and a shorter one throws.
		StringBuilder key = new StringBuilder().append(order);
		for (int i = 0; i < first.length(); i++)
			key.append(first.charAt(i)).append(second.charAt(i));
		return key.toString();
	}

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private String status() {
		TextView status = (TextView) main.findViewById(R.id.conn_status);
		// Returns an empty string when the status view is not inflated, so waitFor conditions can
		// poll before the screen exists.
		return status == null ? "" : status.getText().toString();
	}

	private static String prop(String name) {
		// Reads a system property through the shell; the tests compare the adb port and adbd state
		// this way.
		return ShellUtils.execCommand("getprop " + name, false, true).successMsg;
	}

	@Test
	public void discoveryFollowsWifiGoingOffAndOn() {
		// Wifi off must stop discovery and free the port; wifi on must start both again.
		main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertTrue(TestSupport.waitFor(() -> !WiFiConnectManager.getInstance().isActive() && !udpServerUp(), 5000));
		main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		assertTrue(TestSupport.waitFor(() -> WiFiConnectManager.getInstance().isActive() && udpServerUp(), 5000));
	}

	@Test
	public void requestFromBackgroundShowsThePromptWithThePcsName() throws Exception {
		// With the activity in the background, a request from an unknown PC must still bring up
		// the prompt fragment and resume it.
		TestSupport.sendMainToBack();
		requ(interleave('1', "A", "B"), "Office-PC");
		assertTrue(TestSupport.waitFor(() -> shown() instanceof WifiConnectFragment && shown().isResumed(), 5000));
		// The prompt line is the PC name followed by the request_conn text, and isPass is false
		// for an unpaired key.
		assertEquals("Office-PC" + main.getString(R.string.request_conn), status());
		assertFalse(shown().getArguments().getBoolean("isPass"));
		main.findViewById(R.id.btn_cancel).performClick();
		assertTrue(TestSupport.waitFor(() -> shown() instanceof ConnectHelperFragment, 5000));
		// a cut-off request, in the buffer that the last one filled
		try (DatagramSocket pc = new DatagramSocket()) {
			// Twelve bytes: Integer.MAX_VALUE, string length 4 and REQU, with nothing after. No
			// prompt within 1.5 seconds shows the app drops the datagram rather than finishing it
			// from the earlier request's bytes.
			byte[] head = { 0x7f, -1, -1, -1, 0, 0, 0, 4, 'R', 'E', 'Q', 'U' };
			pc.send(new DatagramPacket(head, head.length, InetAddress.getLoopbackAddress(), TestSupport.UDP_PORT));
		}
		assertFalse(TestSupport.waitFor(() -> shown() instanceof WifiConnectFragment, 1500));
	}

	@Test
	public void pairedPcIsAcceptedWithoutAskingInEitherKeyOrder() throws Exception {
		HashMap<String, String> partners = new HashMap<String, String>();
		// PARTNER is stored with a value other than the current net key, so the test can see that
		// value replaced.
		partners.put(PARTNER, "old device key");
		Setting.putMap(Setting.PartnerKeyName, partners);
		// Order '0' puts the PC's key first. The known key connects with no prompt, and the stored
		// value for PARTNER becomes the current net key.
		requ(interleave('0', PARTNER, Setting.LoadNetKey()), "Home-PC");
		assertTrue(TestSupport.waitFor(() -> main.getString(R.string.connecting).equals(status()), 5000));
		assertEquals("Home-PC", WiFiConnectManager.getInstance().PartnerName());
		assertEquals(Setting.LoadNetKey(), Setting.getMap(Setting.PartnerKeyName).get(PARTNER));
		main.findViewById(R.id.btn_cancel).performClick();
		assertTrue(TestSupport.waitFor(() -> shown() instanceof ConnectHelperFragment, 5000));
		// Order '1' puts the PC's key second, so the same PARTNER must be recognised with the keys
		// swapped.
		requ(interleave('1', Setting.LoadNetKey(), PARTNER), "Lab-PC");
		assertTrue(TestSupport.waitFor(() -> "Lab-PC".equals(WiFiConnectManager.getInstance().PartnerName())
				&& main.getString(R.string.connecting).equals(status()), 5000));
	}

	private void prompt() throws Exception {
		// Neither key is in the partner map, so a prompt comes up; under order '1' the PC's key is
		// PCKEY6789, the one OK must save.
		requ(interleave('1', "DEVICEKEY", "PCKEY6789"), "Office-PC");
		assertTrue(TestSupport.waitFor(() -> shown() instanceof WifiConnectFragment && status().startsWith("Office-PC"), 5000));
	}

	@Test
	public void okSavesThePartnerStartsAdbAndTheConnectionShowsWhileCancelRefuses() throws Exception {
		prompt();
		main.findViewById(R.id.btn_cancel).performClick();
		assertTrue(TestSupport.waitFor(() -> shown() instanceof ConnectHelperFragment, 5000));
		// Cancel must leave the PC's key out of the partner map.
		assertFalse(Setting.getMap(Setting.PartnerKeyName).containsKey("PCKEY6789"));

		prompt();
		main.findViewById(R.id.btn_ok).performClick();
		// OK sets the status to connecting before it returns and enables adb over TCP on port 5555
		// with adbd running.
		assertEquals(main.getString(R.string.connecting), status());
		assertEquals(Setting.LoadNetKey(), Setting.getMap(Setting.PartnerKeyName).get("PCKEY6789"));
		assertEquals("5555", prop("service.adb.tcp.port"));
		assertEquals("running", prop("init.svc.adbd"));
		assertTrue(WiFiConnectManager.getInstance().isConnected());
		assertEquals("Office-PC", WiFiConnectManager.getInstance().PartnerName());

		try (PcClient pc = new PcClient()) {
			pc.send(1, 0);
			pc.readNotice(2);
			// Once the PC opens the TCP connection and the first hello arrives, the status
			// switches to the connect text and the wifi icon appears.
			assertTrue(TestSupport.waitFor(() -> main.getString(R.string.connect).equals(status()), 5000));
			ImageView wifi = (ImageView) main.findViewById(R.id.wifi_image);
			assertEquals(R.drawable.wifi, shadowOf(wifi.getDrawable()).getCreatedFromResId());

			// A separate FragmentActivity hosting ConnectDoneFragment shows the wifi label and
			// icon; its cancel button resets the adb port to -1 and drops the connection.
			Intent done = new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)
					.putExtra(BaseActivity.INTENT_TYPE, ConnectDoneFragment.class.getName());
			FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class, done).setup().get();
			assertEquals(main.getString(R.string.label_conn_wifi), ((TextView) screen.findViewById(R.id.label_conn_title)).getText().toString());
			ImageView icon = (ImageView) screen.findViewById(R.id.conntype_image);
			assertEquals(R.drawable.wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());
			screen.findViewById(R.id.btn_cancel_conn).performClick();
			assertEquals("-1", prop("service.adb.tcp.port"));
			assertFalse(WiFiConnectManager.getInstance().isConnected());
		}
	}

	@Test
	public void promptTurnedThenPcConnectingAndLeavingTurnsAdbOffAndShowsTheGuide() throws Exception {
		prompt();
		// turnPhone returns a recreated MainActivity, so main is reassigned, and the prompt must
		// survive the recreation.
		main = TestSupport.turnPhone();
		assertTrue(TestSupport.waitFor(() -> status().startsWith("Office-PC"), 5000));
		main.findViewById(R.id.btn_ok).performClick();
		// Not in try-with-resources because the close midway is the event under test: the PC
		// leaving must bring back the guide, reset the adb port and disconnect.
		PcClient pc = new PcClient();
		pc.send(1, 0);
		pc.readNotice(2);
		assertTrue(TestSupport.waitFor(() -> main.getString(R.string.connect).equals(status()), 5000));
		pc.close();
		assertTrue(TestSupport.waitFor(() -> shown() instanceof ConnectHelperFragment, 8000));
		assertTrue(TestSupport.waitFor(() -> "-1".equals(prop("service.adb.tcp.port"))
				&& !WiFiConnectManager.getInstance().isConnected(), 5000));
	}

	@Test
	public void netKeyLastsADayAndAKeyFromTheFutureExpires() {
		String key = Setting.LoadNetKey();
		assertEquals(25, key.length());
		// The key's creation time is stored under t in this preferences file; commit writes it
		// synchronously, so the next LoadNetKey sees it.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.caltetor.net.k", 0);
		long hour = 60 * 60 * 1000L;
		// A key 23 hours old is kept, one 25 hours old is replaced, and a time one hour in the
		// future also forces a new key.
		prefs.edit().putLong("t", System.currentTimeMillis() - 23 * hour).commit();
		assertEquals(key, Setting.LoadNetKey());
		prefs.edit().putLong("t", System.currentTimeMillis() - 25 * hour).commit();
		String renewed = Setting.LoadNetKey();
		assertNotEquals(key, renewed);
		prefs.edit().putLong("t", System.currentTimeMillis() + hour).commit();
		assertNotEquals(renewed, Setting.LoadNetKey());
	}
}
