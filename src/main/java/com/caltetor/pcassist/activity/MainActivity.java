/*
 * Main screen: holds the navigation drawer and one container fragment, starts ServerService, and
 * reacts to connection messages posted to the static handler. Drawer selections, handler messages
 * and onResume all go through openFragment, which maps a class name to a fragment. Static fields
 * keep the current fragment name, a pending bundle and the in-front flag across instances. While
 * the activity is paused, openFragment only records the request, and onResume later replays it.
 * The QR scanner opens as a separate activity, and its result is shown as a toast.
 */
package com.caltetor.pcassist.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.caltetor.pcassist.R;
import com.caltetor.pcassist.common.CommUtils;
import com.caltetor.pcassist.common.StorageUtils;
import com.caltetor.pcassist.fragment.AboutFragment;
import com.caltetor.pcassist.fragment.FeedbackFragment;
import com.caltetor.pcassist.fragment.NavigationDrawerFragment;
import com.caltetor.pcassist.fragment.connect.ConnectDoneFragment;
import com.caltetor.pcassist.fragment.connect.ConnectHelperFragment;
import com.caltetor.pcassist.fragment.connect.WifiConnectFragment;
import com.caltetor.pcassist.music.SimpleSound;
import com.caltetor.pcassist.service.ServerService;
import com.umeng.analytics.AnalyticsConfig;
import com.zxing.simple.CaptureActivity;

/**
 * 程序主Activity，随程序启动首先启动（任务返回的起点）
 * 	 
 * 
 * {@link FragmentActivity} - 程序主Fragment的容器<br>
 * {@link NavigationDrawerFragment} - 程序全局导航抽屉Fragment<br>
 */
public class MainActivity extends BaseActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
	/**
	 * 当前显示的Fragment类名
	 */
	private static String currentFragmentName;
	/**
	 * The bundle of a fragment recorded while the activity was not in front, for onResume
	 */
	private static Bundle currentBundle;
	/**
	 * 二维码扫描Activity类名
	 */
	public final static String QRCODE_ACTIVITY_CLASS_NAME = CaptureActivity.class.getName();

	/**
	 * 全局FragmentManager
	 */
	public static FragmentManager fragmentManager = null;

	/**
	 * 类间通信模块
	 */
	public static Handler handler = null;

	/**
	 * These codes are both handler message types and the values stored in firstPageState, so each
	 * one also names a connection state from 0 to 3.
	 */
	public final static int HDL_USB_WIFI_SELECTED = 0x00;
	public final static int HDL_USB_CONNECTED = 0x01;
	public final static int HDL_WIFI_CONNECTED = 0x02;
	public final static int HDL_WIFI_CONNECT_REQUEST = 0x03;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}
	 * .
	 */
	private CharSequence mTitle;

	// true if the activity is in front
	private static Boolean isInFront = false;

	// 当前连接状态, 0: 正常 1：USB 2：WIFI 3：WIFI连接请求
	private static int firstPageState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The static handler is replaced on every onCreate, so messages posted afterwards reach
		// the newest instance.
		initHandler();

		setContentView(R.layout.activity_main);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// 程序配置
		AnalyticsConfig.enableEncrypt(true);

		// isInFront is still false here, because only onResume sets it. So this call only records
		// the name, and onResume finds the container empty and commits the fragment. On first
		// launch the name is null, which falls back to ConnectHelperFragment.
		openFragment(currentFragmentName);

		// 启动后台服务
		Intent serviceIntent = new Intent(this, ServerService.class);
		startService(serviceIntent);
	}

	@SuppressLint("HandlerLeak")
	private void initHandler()
	{
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				// Only these four codes are forwarded; any other code reaches only the base
				// handler.
				switch (msg.what)
				{
					case HDL_USB_CONNECTED:
					case HDL_WIFI_CONNECTED:
					case HDL_USB_WIFI_SELECTED:
					case HDL_WIFI_CONNECT_REQUEST:
						handleConnectFragmentMsg(msg);
						break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * 选择导航抽屉菜单项
	 */
	@Override
	public void onNavigationDrawerItemSelected(String fragmentName)
	{
		// Choosing the current fragment again is ignored only while the activity is in front.
		if (fragmentName != null && (!fragmentName.equals(currentFragmentName) || !isInFront))
		{
			// The QR entry starts an activity rather than a fragment, and its result comes back in
			// onActivityResult.
			if (QRCODE_ACTIVITY_CLASS_NAME.equals(fragmentName))
			{
				Intent intent = new Intent();
				intent.setClassName(getApplication(), QRCODE_ACTIVITY_CLASS_NAME);
				startActivityForResult(intent, 0);
			}
			else
			{
				openFragment(fragmentName);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 扫描二维码/条码回传
		if (resultCode == RESULT_OK)
		{
			if (intent != null && intent.getExtras() != null)
			{
				// The scanned text is read from the "result" extra, and a null or empty value
				// shows nothing.
				String result = intent.getExtras().getString("result");
				if (!CommUtils.isEmpty(result))
				{
					CommUtils.sendToast(result);
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void restoreActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (!mNavigationDrawerFragment.isDrawerOpen())
		{
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		// Each menu item runs StorageUtils.process with its matching backup type and consumes the
		// event.
		case R.id.action_export: StorageUtils.process(this, StorageUtils.BackupType.EXPORT); return true;
		case R.id.action_import: StorageUtils.process(this, StorageUtils.BackupType.IMPORT); return true;
		case R.id.action_backup: StorageUtils.process(this, StorageUtils.BackupType.BACKUP); return true;
		case R.id.action_restore: StorageUtils.process(this, StorageUtils.BackupType.RESTORE); return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 回到前台时标记状态，并恢复当前Fragment
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// The flag must be true before the replay below, or openFragment would only record the
		// request again.
		synchronized (isInFront) {
			isInFront = true;
		}
		fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.container);
		// The recorded request is replayed when the container is empty or holds another class.
		// currentBundle is cleared afterwards, so a bundle is used at most once.
		if (fragment == null || !fragment.getClass().getName().equals(currentFragmentName))
		{
			openFragment(currentFragmentName, currentBundle);
		}
		currentBundle = null;
	}

	/**
	 * 进入后台时标记状态
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		synchronized (isInFront) {
			isInFront = false;
		}
	}

	/**
	 * 连接Fragment消息
	 * 
	 * @param msg
	 */
	private void handleConnectFragmentMsg(Message msg)
	{
		switch (msg.what)
		{
			case HDL_USB_WIFI_SELECTED:
				// ViewPager为ConnectedHelperFragment的子Fragment,所以需要特殊处理
				firstPageState = HDL_USB_WIFI_SELECTED;
				// A non-null static adapter is taken to mean the helper is showing. In that case
				// its category is switched to the "ConnType" extra and the pager moves to page 1.
				// Otherwise the helper is opened, and state 0 lets it through without a redirect.
				if (ConnectHelperFragment.adapter != null)
				{
					int connType = msg.getData().getInt("ConnType");
					ConnectHelperFragment.adapter.setCategory(connType);
					ConnectHelperFragment.viewPager.setCurrentItem(1);
				}
				else
				{
					openFragment(ConnectHelperFragment.class.getName());
				}
				break;
			case HDL_USB_CONNECTED:
				firstPageState = HDL_USB_CONNECTED;
				// Opening is skipped when ConnectDoneFragment is already the current name.
				if (!ConnectDoneFragment.class.getName().equals(currentFragmentName))
				{
					openFragment(ConnectDoneFragment.class.getName());
				}
				break;
			case HDL_WIFI_CONNECTED:
				// 子Fragment
				firstPageState = HDL_WIFI_CONNECTED;
				if (!WifiConnectFragment.class.getName().equals(currentFragmentName))
				{
					openFragment(WifiConnectFragment.class.getName(), msg.getData());
				}
				
				// updateUI runs on the shared instance even when the fragment was not reopened, or
				// only recorded while paused.
				WifiConnectFragment.instance().updateUI();
				break;
			case HDL_WIFI_CONNECT_REQUEST:
				firstPageState = HDL_WIFI_CONNECT_REQUEST;
				if (!WifiConnectFragment.class.getName().equals(currentFragmentName))
				{
					openFragment(WifiConnectFragment.class.getName(), msg.getData());
				}
				break;
		}

	}

	/**
	 * 打开Fragment
	 * 
	 * @param fragmentName
	 */
	private void openFragment(String fragmentName)
	{
		openFragment(fragmentName, null);
	}

	/**
	 * 打开Fragment
	 * 
	 * @param fragmentName
	 */
	private void openFragment(String fragmentName, Bundle bundle) {
		// A ConnectHelperFragment request is redirected by firstPageState: 1 goes to
		// ConnectDoneFragment, and 2 or 3 go to WifiConnectFragment; 3 also plays the alarm. An
		// empty or unknown name falls back to ConnectHelperFragment. While not in front, no
		// transaction is made: the name and bundle are kept for onResume.
		synchronized (isInFront) {
			Fragment fragment = null;
			
			// A null or empty name skips all of this and reaches the fallback below.
			if(!CommUtils.isEmpty(fragmentName)) {
				if(fragmentName.equals(ConnectHelperFragment.class.getName())) {
					// Worked example: with firstPageState 1, a drawer request for
					// ConnectHelperFragment is renamed to ConnectDoneFragment. If the activity is
					// in front, a new ConnectDoneFragment is then committed.
					switch (firstPageState) {
					case HDL_USB_WIFI_SELECTED:
						break;
					case HDL_USB_CONNECTED:
						fragmentName = ConnectDoneFragment.class.getName();
						break;
					case HDL_WIFI_CONNECTED:
						fragmentName = WifiConnectFragment.class.getName();
						break;
					case HDL_WIFI_CONNECT_REQUEST:
						new SimpleSound(this).playAlterms(R.raw.alarm_b, 0);
						fragmentName = WifiConnectFragment.class.getName();
						break;
					}
				}
				
				// Fragments are only built while in front. A name that matches no branch, such as
				// ConnectHelperFragment under state 0, leaves fragment null for the fallback.
				if(isInFront) {
					if (ConnectDoneFragment.class.getName().equals(fragmentName))
					{
						fragment = new ConnectDoneFragment();
						
					}
					else if (FeedbackFragment.class.getName().equals(fragmentName))
					{
						fragment = new FeedbackFragment();
					}
					else if (AboutFragment.class.getName().equals(fragmentName))
					{
						fragment = new AboutFragment();
					}
					else if (WifiConnectFragment.class.getName().equals(fragmentName))
					{
						// WifiConnectFragment is reused as one instance. Its arguments change only
						// when a bundle is given.
						fragment = WifiConnectFragment.instance();
						if (bundle != null)
						{
							fragment.setArguments(bundle);
						}
					}
				}
				// The possibly redirected name is recorded even while paused, which is what
				// onResume compares against the container.
				currentFragmentName = fragmentName;
				if (!isInFront) {
					currentBundle = bundle;
				}
			}

			// The fallback applies when no fragment was built while in front, or when the name is
			// empty while paused. In the paused case only the name is set.
			if (fragment == null && (isInFront || CommUtils.isEmpty(fragmentName)))
			{
				if(isInFront) {
					fragment = new ConnectHelperFragment(getSupportFragmentManager());
				}
				
				currentFragmentName = ConnectHelperFragment.class.getName();
			}
			
			// In front, fragment cannot be null here, because the fallback above always fills it.
			if (isInFront) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.container, fragment);
				transaction.commit();
			}
		}
	}
}
