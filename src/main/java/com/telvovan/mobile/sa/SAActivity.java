/*
 * Main screen of a signal display app. onCreate wires NavigationHelper views into a
 * DataViewBinder, then builds a ConnectionFactory on that binder and listens to it so the connect
 * and sweep menu titles track its state. Menu items and hardware keys drive connecting, sweeping,
 * FFT size and scaling, view navigation, configuration dialogs, recording, Dropbox upload, Wi-Fi
 * AP toggling and license entry. Slow work goes to one single-thread pool, and results come back
 * to the UI through mainView.post or runOnUiThread. LManager's key check runs at startup and gates
 * Dropbox sync.
 */
package com.telvovan.mobile.sa;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.telvovan.actionbarcompat.ActionBarFragmentActivity;
import com.telvovan.era.capture.CaptureRequester;
import com.telvovan.era.capture.MatchstiqRxSamplesTask;
import com.telvovan.mobile.sa.nav.NavigationHelper;
import com.telvovan.mobile.sa.view.matchstiq.MatchstiqConfigurationView;
import com.telvovan.mobile.sa.view.matchstiq.MatchstiqRxSamplesView;
import com.telvovan.mobile.sa.view.sidekiq.SidekiqConfigurationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.telvovan.sa.controller.AsyncMatchstiqController;
import com.telvovan.sa.controller.AsyncSidekiqController;
import com.telvovan.srfs.client.source.signal.matchstiq.MatchstiqRxConfig;
import com.telvovan.ssh.BasicSSH;
import com.telvovan.tech.Frequency;
import com.telvovan.tech.rf.BasicFFTScaler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.schmizz.sshj.AndroidConfig;

public class SAActivity extends ActionBarFragmentActivity
{
	/**
	 * Log tag used by the configuration dialog routing.
	 */
	public static final String TAG = "SAActivity";

	public final static boolean VIEW_SERVER_ENABLED = false;
	
	//pref changes
	public final static int PREFERENCE_CHANGE_CODE = 0;
	/**
	 * Request codes that onActivityResult compares against requestCode. A non-null
	 * IntentIntegrator parse result is handled before either code is checked.
	 */
	public final static int QR_INTENT_CODE = 1;
	
	/**
	 * App credentials that every AndroidAuthSession in initDropbox is built from.
	 */
	private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	/**
	 * Set once in onCreate through initDropbox and never null after it. onResume completes
	 * authentication on it, and updateToDropbox uploads through it.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;

	/**
	 * Preferences file and the two keys that hold the Dropbox access token pair. storeDropboxKeys
	 * writes them and getDropboxKeys reads them.
	 */
	private static final String DROPBOX_ACCOUNT_PREFS_NAME = "prefs";
	private static final String DROPBOX_ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String DROPBOX_ACCESS_SECRET_NAME = "ACCESS_SECRET";

	
	
	/**
	 * Created in onCreate. It supplies the data views and does all tab navigation for Back, the
	 * D-pad and the binder.
	 */
	protected NavigationHelper mNavigationHelper;
	
	/**
	 * Runs once at class load, before any activity instance exists. It sets the config document
	 * path as a system property and swaps the SSH default config to AndroidConfig for BasicSSH.
	 */
	static
	{
		System.setProperty("gov.nasa.worldwind.app.config.document", "config/worldwind.xml");
		BasicSSH.DEFAULT_CONFIG = new AndroidConfig();
	}

	/**
	 * Both are set in initWakeLock. wl is acquired in onResume and released in onPause, so it is
	 * held only while the activity is in the foreground.
	 */
	protected PowerManager pm = null;
	protected PowerManager.WakeLock wl = null;
	
	/**
	 * Queried and switched only from the pool thread in toggleWifiAp.
	 */
	protected WifiTetherManager wifiTetherManager;
	
	/**
	 * Bound in onCreate before anything else uses it. Pool threads and property listeners post
	 * their UI updates through it.
	 */
	protected View mainView = null;
	/**
	 * Holds the time-domain, IQ, FFT and channel-power views. The connection factory, the record
	 * view and the config dialogs all write into it.
	 */
	protected DataViewBinder dataViewBinder = null;
	
	/**
	 * Has a single thread, so jobs run one at a time in submission order. A Dropbox sync or
	 * recording setup still running delays a later license, frequency or configuration dialog
	 * until it finishes.
	 */
	protected ExecutorService pool = Executors.newSingleThreadExecutor();
	
	/**
	 * Owns the current DataControllerProvider, which may be null. Most menu, key and lifecycle
	 * handlers null-check it before use.
	 */
	protected ConnectionFactory connectionFactory = null;	
	
	/**
	 * Assigned in onCreateOptionsMenu. The connection and sweep property listeners change their
	 * titles.
	 */
	protected MenuItem connectDisconnectMenuItem = null;	
	protected MenuItem sweepMenuItem = null;

	/**
	 * A new view is created each time its configuration dialog opens.
	 */
	protected MatchstiqConfigurationView matchstiqConfigurationView = null;
	protected SidekiqConfigurationView sidekiqConfigurationView = null;

	/**
	 * One instance is reused by every Record dialog. It must be detached from the old dialog
	 * before it can become the content of a new one.
	 */
	protected MatchstiqRxSamplesView matchstiqRxSamplesView = null;
	
	/**
	 * Menu item ids that onOptionsItemSelected switches on.
	 */
	public static final int CLOSE_ID = 0;
	public static final int ABOUT_ID = 1;
	public static final int PREFERENCES_ID = 2;
	public static final int CONNECT_DISCONNECT_ID = 3;
	public static final int SWEEP_ID = 4;
	public static final int CLEAR_ID = 5;
	public static final int WIFI_TETHER_ID = 7;
	public static final int CONFIGURATION_ID = 9;
	public static final int RECORD_ID = 10;
	public static final int DROPBOX_TEST_ID = 11;
	public static final int LIC_DIALOG_ID = 12;
	
	/**
	 * Built during field initialization with this activity. The same instance is passed to
	 * ConnectionFactory.
	 */
	private LManager lManager = new LManager(this);

	// Capture stuff
	public static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss");

	/**
	 * Snapshot of the map-enabled preference, taken just before the preferences screen opens.
	 * onActivityResult compares it with the new value.
	 */
	protected boolean wwEnabledPref = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Sets full screen before the content view is inflated.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Requests hardware acceleration only on API 14 and up. Any Exception or Error is
		// swallowed, so a failure just leaves default rendering.
		if(Build.VERSION.SDK_INT >= 14) {
			try{
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}catch(Exception e) {
				
			}catch(Error e) {
				
			}
		}

		// Must come before findViewById and NavigationHelper.createInstance, which look up views
		// in this layout.
		setContentView(R.layout.main);
		
		//Bind the main view
		this.mainView = this.findViewById(R.id.mainView);
		
		// Created before the DataViewBinder because the binder is built from the helper's four
		// views.
		mNavigationHelper = NavigationHelper.createInstance(this);
		
		//Bind the main data views
		this.dataViewBinder = new DataViewBinder(mNavigationHelper.getTimeDomainView(), mNavigationHelper.getIVQView(), mNavigationHelper.getFFTView(), mNavigationHelper.getChannelPowerTrackerView());
		// Both the FFT view and the binder route view switching through the navigation helper.
		mNavigationHelper.getFFTView().setMainViewController(mNavigationHelper);
		this.dataViewBinder.setMainViewController(mNavigationHelper);
	
		// Must follow mainView and dataViewBinder setup, because the factory's constructor
		// receives both.
		this.initConnectionFactory();
		
		// Runs after the factory exists, because it passes sweep bounds to connectionFactory.
		this.updatePreferences();
		this.initWakeLock();
		
		// The record view shares this activity's factory and binder, so captures use the live
		// connection.
		this.matchstiqRxSamplesView = new MatchstiqRxSamplesView(this);
		this.matchstiqRxSamplesView.setConnectionFactory(this.connectionFactory);
		this.matchstiqRxSamplesView.setDataViewBinder(this.dataViewBinder);
		
		this.wifiTetherManager = new WifiTetherManager(this);
		
		initDropbox();
		
		// Opens the license dialog at every launch while the stored key fails validation.
		if (!lManager.isKeyValid()) {
			this.showLicDialog();
		}
	}

	/**
	 * With a stored token pair the session starts already linked. Without one, it starts unlinked
	 * and syncDropbox begins interactive authentication. Either session is restricted to the app
	 * folder.
	 */
	private void initDropbox() {
		AppKeyPair appKeys = new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
		String[] keys = getDropboxKeys();
		AndroidAuthSession session;
		if (keys != null) {
			AccessTokenPair access = new AccessTokenPair(keys[0], keys[1]);
			session = new AndroidAuthSession(appKeys, Session.AccessType.APP_FOLDER, access);
		} else {
			session = new AndroidAuthSession(appKeys, Session.AccessType.APP_FOLDER);
		}
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	/**
	 * Returns {key, secret} only when both are stored, otherwise null. syncDropbox treats null as
	 * not yet linked.
	 */
	private String[] getDropboxKeys() {
		SharedPreferences prefs = getSharedPreferences(DROPBOX_ACCOUNT_PREFS_NAME, 0);
		String key = prefs.getString(DROPBOX_ACCESS_KEY_NAME, null);
		String secret = prefs.getString(DROPBOX_ACCESS_SECRET_NAME, null);
		String[] ret = null;
		if (key != null && secret != null) {
			 ret = new String[2];
			 ret[0] = key;
			 ret[1] = secret;
		} else {
			 ret = null;
		}
		return ret;
	}
	
	/**
	 * Called from onPostCreate. Each setting has its own try, so a failure in the first does not
	 * skip the second.
	 */
	private void initActionBar()
	{
		try {
			this.getActionBarHelper().setDisplayShowHomeEnabled(true);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			this.getActionBarHelper().setDisplayShowTitleEnabled(false);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Registers listeners for two boolean properties of the factory. Each event is handed to
	 * mainView.post, because menu titles may only change on the UI thread.
	 */
	private void initConnectionFactory()
	{
		this.connectionFactory = new ConnectionFactory(this.mainView, this.dataViewBinder, this.lManager);
		
		this.connectionFactory.getPropertyChangeSupport().addPropertyChangeListener("connectionStateProperty", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// The event's new value is the connected flag and selects the menu title.
				final boolean connected = (Boolean)evt.getNewValue();
				
				mainView.post(new Runnable()
				{
					@Override
					public void run()
					{
						if(connected)
						{
							connectDisconnectMenuItem.setTitle("Disconnect");
						}
						else
						{
							connectDisconnectMenuItem.setTitle("Connect");
						}
					}
				});
			}
		});
		
		this.connectionFactory.getPropertyChangeSupport().addPropertyChangeListener("sweepStateProperty", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// New value is the sweeping flag. True shows "Stop Sweep" and false shows "Start
				// Sweep".
				final boolean sweeping = (Boolean)evt.getNewValue();
				
				mainView.post(new Runnable()
				{
					@Override
					public void run()
					{
						if(sweeping)
						{
							sweepMenuItem.setTitle("Stop Sweep");
						}
						else
						{
							sweepMenuItem.setTitle("Start Sweep");
						}
					}
				});
			}
		});
	}
	
	/**
	 * Creates the wake lock that turns the screen on when acquired and keeps it lit briefly after
	 * release. setKeepScreenOn also keeps the screen on while mainView is shown.
	 */
	private void initWakeLock()
	{
		this.pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		this.wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "My Tag");
		this.mainView.setKeepScreenOn(true);
	}
	
	protected void showNextView() {
		this.mNavigationHelper.showNext();
	}
	
	protected void showPreviousView() {
		this.mNavigationHelper.showPrevious();
	}
	
	/**
	 * Drops all buffered display data, requests a redraw and tells the user through a long toast.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		this.dataViewBinder.clearData();
		this.mainView.postInvalidate();
		
		
		this.mainView.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(SAActivity.this, "Low on Memory: Data Cleared", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Runs after onCreate. The helper finishes its setup, the action bar is configured, and then
	 * the FFT tab is shown as the first view.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		this.mNavigationHelper.onPostCreate(savedInstanceState);
		
		this.initActionBar();
		
		
		this.mNavigationHelper.showView(MainViewController.ViewTabType.FFT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Redraws after rotation or other config changes, because the activity handles them
		// without being recreated.
		this.mainView.postInvalidate();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Hides the indeterminate progress indicator in the title area.
		this.setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * super is not called, so Back only moves to the previous view and never closes the activity.
	 * The Exit menu item does that.
	 */
	@Override
	public void onBackPressed()
	{
		this.showPreviousView();
	}

	/**
	 * Returns false, so the search button toggles sweeping and opens no search UI.
	 */
	@Override
	public boolean onSearchRequested() { //capture search button presses
		this.connectionFactory.toggleSweep();
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// With a provider present and a BasicFFTScaler in the binder, volume keys shift the
		// scaler's add offset by one and the key is consumed. In that case the FFT-size branches
		// below are never reached for these keys.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (this.connectionFactory.getDataControllerProvider() != null)
			{
				if (this.dataViewBinder.getScaler() != null)
				{
					if (this.dataViewBinder.getScaler() instanceof BasicFFTScaler)
					{
						float f = 0;
						
						if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
						{
							f = -1;
						}
						else
						{
							f = 1;
						}
						
						((BasicFFTScaler)this.dataViewBinder.getScaler()).setAdd(((BasicFFTScaler)this.dataViewBinder
								.getScaler()).getAdd() + f);
						
						return true;
					}
				}
			}
		}
			
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			
				// prev and new both start at 0. Without a controller they stay equal, so no toast
				// shows, but the key is still consumed and the system volume does not change.
				int prevFFTSizeIncrease = 0;
				int newFFTSizeIncrease = prevFFTSizeIncrease;
				
				if (this.connectionFactory.getDataControllerProvider() != null
						&& this.connectionFactory.getDataControllerProvider().getController() != null)
				{
					prevFFTSizeIncrease = this.connectionFactory.getDataControllerProvider().getController().getFftSize();
					// Doubles the size, for example 1024 to 2048.
					newFFTSizeIncrease = prevFFTSizeIncrease * 2;
					this.connectionFactory.getDataControllerProvider().getController().setFftSize(newFFTSizeIncrease);
					// Reads the size back so the toast reports what the controller accepted. If it
					// kept 1024, prev equals new and no toast is posted.
					newFFTSizeIncrease = this.connectionFactory.getDataControllerProvider().getController().getFftSize();
				}
					
				if (prevFFTSizeIncrease != newFFTSizeIncrease)
				{	
					final int size = newFFTSizeIncrease;
					mainView.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(SAActivity.this, "Window Size: " + size, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				return true;
				
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				
				int prevFFTSizeDecrease = 0;
				int newFFTSizeDecrease = prevFFTSizeDecrease;
				
				if (this.connectionFactory.getDataControllerProvider() != null
						&& this.connectionFactory.getDataControllerProvider().getController() != null)
				{
					prevFFTSizeDecrease = this.connectionFactory.getDataControllerProvider().getController().getFftSize();
					// Integer halving, so 1024 becomes 512 and an odd size such as 3 becomes 1.
					newFFTSizeDecrease = prevFFTSizeDecrease / 2;
					this.connectionFactory.getDataControllerProvider().getController().setFftSize(newFFTSizeDecrease);
					newFFTSizeDecrease = this.connectionFactory.getDataControllerProvider().getController().getFftSize();
				}
					
				if (prevFFTSizeDecrease != newFFTSizeDecrease)
				{	
					final int size = newFFTSizeDecrease;
					
					mainView.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(SAActivity.this, "Window Size: " + size, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				return true;
			// D-pad left and right move through the same view order as Back and its counterpart.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				this.showPreviousView();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				this.showNextView();
				return true;
		}
		
		// Any other key goes to default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Resumes data delivery on an existing provider. Nothing here reconnects one that onStop
		// closed.
		if(this.connectionFactory.getDataControllerProvider() != null)
		{
			this.connectionFactory.getDataControllerProvider().setPaused(false);
		}
		
		this.dataViewBinder.onResume();
		
		// Pairs with the release in onPause.
		if(this.wl != null)
		{
			this.wl.acquire();
		}
		
		// True after the user returns from the Dropbox login started in syncDropbox. Finishing
		// authentication and storing the token pair lets the next initDropbox build an
		// already-linked session.
		if (mDBApi.getSession().authenticationSuccessful()) {
			try {
				mDBApi.getSession().finishAuthentication();

				AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
				storeDropboxKeys(tokens.key, tokens.secret);
			} catch (IllegalStateException e) {
				Log.i("DbAuthLog", "Error authenticating", e);
			}
		}
	}

	/**
	 * commit writes synchronously, so the tokens are on disk before onResume returns.
	 */
	private void storeDropboxKeys(String key, String secret) {
		SharedPreferences prefs = getSharedPreferences(DROPBOX_ACCOUNT_PREFS_NAME, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(DROPBOX_ACCESS_KEY_NAME, key);
		edit.putString(DROPBOX_ACCESS_SECRET_NAME, secret);
		edit.commit();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pauses delivery through the factory, then drops the wake lock taken in onResume.
		this.connectionFactory.pause();
		
		if(this.wl != null)
		{
			this.wl.release();
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Closes the provider whenever the activity is no longer visible.
		if(this.connectionFactory.getDataControllerProvider() != null)
		{
			this.connectionFactory.getDataControllerProvider().close();
		}
	}
	
	/**
	 * setShowAsAction is a newer API. The lint suppression plus the NoSuchMethodError catches let
	 * older platforms run this method, leaving those items in the overflow menu.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{	
		// Kept as fields so the property listeners can retitle them. "Connect" and "Start Sweep"
		// are only initial titles.
		this.connectDisconnectMenuItem = menu.add(0, CONNECT_DISCONNECT_ID, 0, "Connect").setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('c');
		menu.add(0, PREFERENCES_ID, 0, "Preferences").setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('p');
		menu.add(0, CONFIGURATION_ID, 0, "Configuration").setAlphabeticShortcut('h');
	    menu.add(0, RECORD_ID, 0, "Record").setIcon(android.R.drawable.ic_menu_camera).setAlphabeticShortcut('r');
	    menu.add(0, DROPBOX_TEST_ID, 0, "Dropbox Sync").setAlphabeticShortcut('r');
	    this.sweepMenuItem = menu.add(0, SWEEP_ID, 0, "Start Sweep").setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('s');
	    MenuItem item;
	    
	    try {
	    	this.sweepMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    }catch(NoSuchMethodError e) {
	    	
	    }
	    
	    item = menu.add(0, CLEAR_ID, 0, "Clear").setIcon(android.R.drawable.ic_menu_revert).setAlphabeticShortcut('e');
	    
	    try {
	    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    }catch(NoSuchMethodError e) {
	    	
	    }
	    
	    item = menu.add(0, WIFI_TETHER_ID, 0, "Toggle AP").setIcon(R.drawable.device_access_network_wifi).setAlphabeticShortcut('a');
	    
	    menu.add(0, LIC_DIALOG_ID, 0, "License Key").setAlphabeticShortcut('l');
	    
	    item = menu.add(0, CLOSE_ID, 0, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel).setAlphabeticShortcut('x');
	    
	    return super.onCreateOptionsMenu(menu);
		
	}
	
	/**
	 * Three result sources are checked in order: a barcode scan parsed by IntentIntegrator, then
	 * the preferences screen, then the QR request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// handle scan result
	    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	    
	    String contents = null;
	    
	    // check we have a valid result
	    if (scanResult != null)
	    {
	    	contents = scanResult.getContents();
	    	// Reopens the license dialog prefilled with the scanned text.
	    	this.showLicDialog(contents);
	    }
	    else if(requestCode == PREFERENCE_CHANGE_CODE)
	    {
	    	// The old value is the default, so a missing preference reads as unchanged and does
	    	// not trigger a restart.
	    	boolean newWWEnabledPref = SAPreferenceActivity.getBoolean(this, R.string.preferences_worldwind_enabled, wwEnabledPref);
	    	
	    	// Flipping this preference restarts the activity. The provider is closed first with
	    	// errors ignored, then the activity finishes and is relaunched with the same intent.
	    	if(newWWEnabledPref != this.wwEnabledPref)
	    	{
	    		try
				{
	    			if(this.connectionFactory.getDataControllerProvider() != null)
					{
	    				this.connectionFactory.getDataControllerProvider().close();
					}
				}
				catch(Exception e)
				{
					
				}
				
	    		Intent intent = this.getIntent();
	    		this.finish(); //Kill the current activity to release resources
	    		this.startActivity(intent); //Start the same activity, it will be fresh now
	    	}
	    	
	    	// Reapplies the display and sweep settings from the preferences just edited.
	    	this.updatePreferences();
	    }
	    else if (requestCode == QR_INTENT_CODE)
	    {
	    	// Handle successful scan
	        if (resultCode == RESULT_OK)
	        {
	            // The scanned text arrives in the SCAN_RESULT extra.
	            contents = data.getStringExtra("SCAN_RESULT");
	            data.getStringExtra("SCAN_RESULT_FORMAT");
	            
	            this.showLicDialog(contents);
	        }
	        else if (resultCode == RESULT_CANCELED)
	        {
	            // A cancelled scan reopens the dialog with the stored key.
	            this.showLicDialog();
	        }
	    }
	}
	
	/**
	 * Pushes preference values into the FFT view and connection factory. Each frequency group has
	 * its own try, so an unparsable value in one group leaves the other groups applied.
	 */
	protected void updatePreferences()
	{
		// Defaults to enabled. Turning it off also clears the tracked data and redraws.
		boolean channelPowerManagerEnabled = SAPreferenceActivity.getBoolean(this, R.string.preferences_estimate_channel_power, true);
		this.mNavigationHelper.getFFTView().setChannelPowerManagementEnabled(channelPowerManagerEnabled);
		
		if(!channelPowerManagerEnabled)
		{
			this.dataViewBinder.clearData();
			this.mainView.postInvalidate();
		}
		
		try
		{
			// Frequency.parse turns the text into a numeric value. If no preference is stored, the
			// default "200 kHz" is parsed.
			long centerResolution = Frequency.parse(SAPreferenceActivity.getString(this, R.string.preferences_center_frequency_resolution, "200 kHz")).getValue();
			this.mNavigationHelper.getFFTView().setCenterFrequencyResolution(centerResolution);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			long rateResolution = Frequency.parse(SAPreferenceActivity.getString(this, R.string.preferences_sample_rate_resolution, "50 kHz")).getValue();
			this.mNavigationHelper.getFFTView().setSampleRateResolution(rateResolution);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// The three sweep values are defaulted from Common constants formatted through
			// Frequency. They share one try, so the bounds are applied together or not at all.
			long sweepStart = Frequency.parse(SAPreferenceActivity.getString(this, R.string.preferences_sweep_start, new Frequency(Common.MIN_FREQ).toString())).getValue();
			long sweepEnd = Frequency.parse(SAPreferenceActivity.getString(this, R.string.preferences_sweep_end, new Frequency(Common.MAX_FREQ).toString())).getValue();
			long sweepResolution = Frequency.parse(SAPreferenceActivity.getString(this, R.string.preferences_sweep_resolution, new Frequency(Common.LARGE_SPECTRUM_RESOLUTION).toString())).getValue();
			
			this.mNavigationHelper.getFFTView().updateLargeFrequencyBounds(sweepStart, sweepEnd, sweepResolution);
			// The same start and end also bound sweeps run by the factory.
			this.connectionFactory.setSweepParamters(sweepStart, sweepEnd);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Logs every selected menu id to standard output.
		System.out.println("Menu ID: " + item.getItemId());
		
		switch(item.getItemId())
		{
			case SAActivity.CLOSE_ID:
				// Close errors are ignored so finish always runs.
				try
				{
					if(this.connectionFactory.getDataControllerProvider() != null)
					{
						this.connectionFactory.getDataControllerProvider().close();
					}
				}
				catch(Exception e)
				{
					
				}
				
				SAActivity.this.finish();
				return true;
			
			case SAActivity.ABOUT_ID:
				
				new AlertDialog.Builder(this).setTitle("About").setMessage("ERA Mobile v1.0").setPositiveButton("OK", null).show();

				return true;
				
			case CLEAR_ID:
				this.dataViewBinder.clearData();
				this.mainView.postInvalidate();
				return true;
			
			case PREFERENCES_ID:
				// Snapshot read with default false before the preferences screen opens, for
				// comparison in onActivityResult.
				this.wwEnabledPref = SAPreferenceActivity.getBoolean(this, R.string.preferences_worldwind_enabled, false);
				Intent preferencesIntent = new Intent(this, SAPreferenceActivity.class);
				
				this.startActivityForResult(preferencesIntent, PREFERENCE_CHANGE_CODE);
				
				return true;
			
			case LIC_DIALOG_ID:
				this.showLicDialog();
				return true;
				
			case CONNECT_DISCONNECT_ID:
				this.connectionFactory.connectDisconnect();
				return true;
				
			case SWEEP_ID:
				this.connectionFactory.toggleSweep();
				
				return true;
				
			case CONFIGURATION_ID:
				this.showConfigurationView();
				return true;
				
			case RECORD_ID:
				this.showMatchstiqRxSamplesDialog();
				return true;
			case DROPBOX_TEST_ID:
				// Null names select whole-directory sync.
				this.testDropbox(null, null);
				return true;
			case WIFI_TETHER_ID:
				this.toggleWifiAp();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Checks the license first. With an invalid key it only opens the license dialog and uploads
	 * nothing.
	 */
	protected void testDropbox(final String recordingName, final String metadataName) {
		if (!lManager.isKeyValid()) {
			this.showLicDialog();
			return;
		}
		syncDropbox(recordingName, metadataName);
	}

	/** testDropbox past the license check. */
	protected void syncDropbox(final String recordingName, final String metadataName) {
		// Fails fast with a toast when no network is active or connecting.
		if (!isDropboxOnline()) {
			mainView.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SAActivity.this, "Dropbox Error: No Public Internet Connection", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		
		// No stored token pair means the session is unlinked, so the Dropbox login activity is
		// launched. Its result is completed in onResume.
		if (getDropboxKeys() == null) {
			mDBApi.getSession().startAuthentication(SAActivity.this);
		}
		// Indeterminate and not cancelable. It is closed only by the post in the finally block
		// below.
		final ProgressDialog dropBoxSyncDialog = ProgressDialog.show(this, "Dropbox Sync", "Please Wait", true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
       });
		pool.submit(new Runnable() {
			@Override
			public void run() {
				// Only the whole-directory branch adds failed uploads to this count.
				int errors = 0;
				try {
					File root = Environment.getExternalStorageDirectory();
					// Both names null uploads every file in the recordings directory. Otherwise
					// only the named recording and metadata pair is uploaded.
					if (recordingName == null && metadataName == null) {
						File recDir = new File(root, "/era/recordings/");
						File[] files = recDir.listFiles();
						// Files are uploaded one after another on the pool thread, and the message
						// is updated before each one.
						for (final File f : files) {
							final String filename = f.getName();
							mainView.post(new Runnable() {
								@Override
								public void run() {
									dropBoxSyncDialog.setMessage("Uploading " + filename + "...");
								}
							});
							boolean success = updateToDropbox(f, new ProgressListener() {
								
								@Override
								public void onProgress(long bytes, long total) {
									// Converts bytes sent into a percentage with two decimals. For
									// example, 512 of 2048 bytes gives "25.00".
									final String percentStr = String.format("%.2f", ((double) bytes) / total * 100d);
									mainView.post(new Runnable() {
										@Override
										public void run() {
											dropBoxSyncDialog.setMessage("Uploading " + filename + " (" + percentStr + "%)...");
										}
									});
								}
							});
							if (!success) {
								errors++;
							}
						}
					} else {
						// Named files are resolved under the same recordings directory that
						// showRecordView writes to.
						final String recString = String.format("/era/recordings/%s", recordingName);
						final String metaString = String.format("/era/recordings/%s", metadataName);
						File recordingfile = new File(root, recString);
						File metadatafile = new File(root, metaString);
						updateToDropbox(recordingfile);
						updateToDropbox(metadatafile);
					}
				} finally {
					// The finally block runs even if an exception escapes, so the progress dialog
					// is always dismissed. errorsF is a final copy the posted runnable can
					// capture.
					final int errorsF = errors;
					mainView.post(new Runnable() {
						@Override
						public void run() {
							dropBoxSyncDialog.dismiss();
							if (errorsF == 0) {
								Toast.makeText(SAActivity.this, "Dropbox Sync Complete", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(SAActivity.this, "Dropbox Sync Error: " + errorsF + " failed uploads", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Upload without progress callbacks.
	 */
	protected boolean updateToDropbox(File tmpFile) {
		return updateToDropbox(tmpFile, null);
	}
	
	/**
	 * Uploads the file to "/recordings/" plus its name inside the app folder, replacing any
	 * existing copy. It returns true only when putFileOverwrite completes. Every failure,
	 * including a missing file caught by the outer catch, is logged and returns false.
	 */
	protected boolean updateToDropbox(File tmpFile, ProgressListener pl) {
		try {
			FileInputStream fis = new FileInputStream(tmpFile);
			try {
				mDBApi.putFileOverwrite("/recordings/" + tmpFile.getName(), fis, tmpFile.length(), pl);
				return true;
			} catch (DropboxUnlinkedException e) {
				// User has unlinked, ask them to link again here.
				System.err.println("User has unlinked");
			} catch (DropboxException e) {
				System.err.println("Something went wrong with upload: " + e);
				e.printStackTrace();
			} finally {
				// The stream is closed on every path, and close errors are ignored.
				try { fis.close(); } catch (Exception e) {}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reports whether any network is active and connected or connecting. It does not check that
	 * Dropbox itself is reachable.
	 */
	public boolean isDropboxOnline() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * On the pool, this captures 1,000,000 samples from a connected AsyncMatchstiqController into
	 * a pair of files under era/recordings. The live connection is dropped for the capture, then
	 * restored and reconfigured afterward.
	 */
	public void showRecordView()
	{
		final ProgressDialog connectingDialog = ProgressDialog.show(this, "Recording", "Please Wait", true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
       });
		
		this.pool.submit(new Runnable() {
			@Override
			public void run() {
				File root = Environment.getExternalStorageDirectory();
				try {
					if (root.canWrite()) {
						// Both files take the same FILE_NAME_FORMAT timestamp prefix, so the .bin
						// recording and .txt metadata sort and pair together.
						String timeStr = FILE_NAME_FORMAT.format(new Date(System.currentTimeMillis()));
						
						File recDir = new File(root, "/era/recordings/");
						if (!recDir.exists()) {
							recDir.mkdirs();
						}
						final File recordingfile = new File(recDir, String.format("%s_%s", timeStr, "capture.bin"));
						final File metadatafile = new File(recDir, String.format("%s_%s", timeStr, "capture.txt"));
						
						MatchstiqRxSamplesTask task = new MatchstiqRxSamplesTask();
						
						if (connectionFactory.getDataControllerProvider() != null && connectionFactory.getDataControllerProvider().isConnected() && connectionFactory.getDataControllerProvider() instanceof AsyncMatchstiqController) {
							AsyncMatchstiqController amc = (AsyncMatchstiqController) connectionFactory.getDataControllerProvider();
							// The current configuration is saved before disconnecting so it can be
							// reapplied after the capture.
							final MatchstiqRxConfig config = amc.getClient().getConfiguration();
							task.setConfig(config);
							task.setTotalSample(1000000L);
							task.setRequester(new CaptureRequester() {
								
								@Override
								public void handleCaptureStarting() {
								}
								
								@Override
								public void handleMajorStatus(final String status) {
									mainView.post(new Runnable() {
										@Override
										public void run() {
											connectingDialog.setMessage(status);
										}
									});
								}
								
								@Override
								public void handleCommandOutput(String line, boolean error) {
								}
								
								@Override
								public void handleCaptureEnded(final boolean normal, final String errorMessage) {
									mainView.post(new Runnable() {
										@Override
										public void run() {
											connectingDialog.dismiss();
											if (!normal) {
												Toast.makeText(SAActivity.this, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
											} else {
												Toast.makeText(SAActivity.this, "Recording Finished!", Toast.LENGTH_LONG).show();
											}
										}
									});
									new Thread(new Runnable() {
										@Override
										public void run() {
											// Waits 2 seconds before reconnecting and ignores
											// interruption.
											try { Thread.sleep(2000); } catch(Exception e) {}
											try {
												connectionFactory.connectNow();
											} catch (Exception e) {
												e.printStackTrace();
												final String msg = e.getMessage();
												mainView.post(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(SAActivity.this, "Reconnect Error: " + msg, Toast.LENGTH_LONG).show();
													}
												});
											}
											// The saved config is reapplied only if reconnection
											// produced a connected AsyncMatchstiqController.
											// Errors here are ignored.
											if (connectionFactory.getDataControllerProvider() != null && connectionFactory.getDataControllerProvider().isConnected() && connectionFactory.getDataControllerProvider() instanceof AsyncMatchstiqController) {
												AsyncMatchstiqController amc = (AsyncMatchstiqController) connectionFactory.getDataControllerProvider();
												try {
													amc.getClient().setConfiguration(config);
												} catch (Exception e) {}
											}
											// The FFT display is reset to the saved center
											// frequency and sample rate whether or not
											// reconnection worked.
											dataViewBinder.fftView.setDisplayCenterFrequency(config.getCenterFrequency());
											dataViewBinder.fftView.setDisplaySampleRate(config.getSampleRate());
										}
									}).start();
								}
							});
							task.setOutputFile(recordingfile);
							task.setMetadataFile(metadatafile);
							task.setAddress(amc.getClient().getHostAddress());
							task.setSrfsPort(amc.getClient().getControlPort());
							task.setSrfsKillEnabled(true);
							task.setSrfsRestartEnabled(true);
							// The live connection is dropped before the capture task starts. The
							// task's server kill and restart options are enabled.
							connectionFactory.disconnectNow();
							task.start();
						} else {
							// Without a connected AsyncMatchstiqController, the dialog closes with
							// an error toast and no files are created.
							mainView.post(new Runnable() {
								@Override
								public void run() {
									connectingDialog.dismiss();
									Toast.makeText(SAActivity.this, "Error: No Matchstiq Connection", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Hosts the shared record view in a new dialog. On dismiss, both the listener and the action
	 * handler swap in an empty FrameLayout, which detaches the view so it can be the content of
	 * the next dialog.
	 */
	public void showMatchstiqRxSamplesDialog()
	{
		try {
			
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(this.matchstiqRxSamplesView);
			dialog.setTitle("Record");
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface d)
				{
					try {
						dialog.setContentView(new FrameLayout(SAActivity.this));
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			
			this.matchstiqRxSamplesView.setActionHandler(new MatchstiqRxSamplesView.MatchstiqRecordViewActionHandler()
			{
				@Override
				public void handleDismiss(boolean cancel)
				{
					dialog.dismiss();
					
					try {
						dialog.setContentView(new FrameLayout(SAActivity.this));
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			
			dialog.show();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When connected, Matchstiq and Sidekiq providers get their own dialogs. Any other source, and
	 * no connection, get the plain center frequency dialog.
	 */
	public void showConfigurationView()
	{
		if (this.connectionFactory.getDataControllerProvider() != null && this.connectionFactory.getDataControllerProvider().isConnected())
		{
			Log.d(TAG, "showConfigurationView - We are connected to a data controller provider.");
			
			if (this.connectionFactory.getDataControllerProvider() instanceof AsyncMatchstiqController)
			{
				Log.d(TAG, "showConfigurationView -Showing Matchstiq configuration dialog");
				
				//Connected as Matchstiq.
				final AsyncMatchstiqController amc = (AsyncMatchstiqController) this.connectionFactory.getDataControllerProvider();
				
				this.showMatchstiqConfigurationView(amc);
			}
			else if (this.connectionFactory.getDataControllerProvider() instanceof AsyncSidekiqController)
			{
				Log.d(TAG, "showConfigurationView -Showing Sidekiq configuration dialog");
				
				final AsyncSidekiqController amc = (AsyncSidekiqController) this.connectionFactory.getDataControllerProvider();
			
				this.showSidekiqConfigurationView(amc);
			}
			else
			{
				this.showFrequencyDialog();
			}
		}
		else
		{
			this.showFrequencyDialog();
		}
	}
	
	/**
	 * Builds a new config view for this dialog. The controller and command pool are attached only
	 * when amc is non-null.
	 */
	private void showMatchstiqConfigurationView(final AsyncMatchstiqController amc)
	{
		this.matchstiqConfigurationView = new MatchstiqConfigurationView(SAActivity.this);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(this.matchstiqConfigurationView);
		dialog.setTitle("Configuration");
		
		
		if(amc != null)
		{
			this.matchstiqConfigurationView.setController(amc);
			this.matchstiqConfigurationView.setCommandPool(this.pool);
		}
		
		
		this.matchstiqConfigurationView.setActionHandler(new MatchstiqConfigurationView.MatchstiqConfigActionHandler()
		{
			// Only a non-cancel dismiss copies the view's center frequency and sample rate to the
			// FFT display. The finally block closes the dialog even if a getter throws.
			@Override
			public void handleDismiss(boolean cancel)
			{
				try
				{
					if(!cancel)
					{
						//Set the new frequency to see in the FFTView
						dataViewBinder.fftView.setDisplayCenterFrequency(matchstiqConfigurationView.getCenterFrequency().getValue());
						dataViewBinder.fftView.setDisplaySampleRate(matchstiqConfigurationView.getSampleRate().getValue());
					}
				}
				finally
				{
					dialog.dismiss();
				}
			}
		});
		
		
		
		// The show is posted to the UI thread, while refreshConfigNow runs on the pool thread.
		pool.submit(new Runnable()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.show();
					}
				});
				
				matchstiqConfigurationView.refreshConfigNow();
			}
		});
	}
	
	/**
	 * Same flow as the AsyncMatchstiqController dialog, but with a Sidekiq config view.
	 */
	private void showSidekiqConfigurationView(final AsyncSidekiqController amc)
	{
		this.sidekiqConfigurationView = new SidekiqConfigurationView(SAActivity.this);
		
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(this.sidekiqConfigurationView);
		dialog.setTitle("Configuration");
		
		
		if(amc != null)
		{
			this.sidekiqConfigurationView.setController(amc);
			this.sidekiqConfigurationView.setCommandPool(this.pool);
		}
		
		
		this.sidekiqConfigurationView.setActionHandler(new SidekiqConfigurationView.SidekiqConfigActionHandler()
		{
			@Override
			public void handleDismiss(boolean cancel)
			{
				try
				{
					if(!cancel)
					{
						//Set the new frequency to see in the Spectrum
						dataViewBinder.fftView.setDisplayCenterFrequency(sidekiqConfigurationView.getCenterFrequency().getValue());
						dataViewBinder.fftView.setDisplaySampleRate(sidekiqConfigurationView.getSampleRate().getValue());
					}
				}
				finally
				{
					dialog.dismiss();
				}
			}
		});
		
		
		
		pool.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// Unlike the other config dialog, refreshConfigNow runs on the UI thread right
				// after show.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.show();
						sidekiqConfigurationView.refreshConfigNow();
				
					}
				});
			}
		});
				
	}
	
	/**
	 * Runs on the pool thread. It reads the AP state, requests the opposite, and waits out any
	 * transition before comparing. For example, if AP was off and is on afterward, the toast shows
	 * "AP Enabled!". If it is still off, the toast shows "Failed to enable AP".
	 */
	public void toggleWifiAp()
	{
		pool.submit(new Runnable()
		{
			@Override
			public void run()
			{
				final boolean enabled = wifiTetherManager.isWifiApEnabled();
				
				mainView.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(SAActivity.this, (enabled ? "Disabling" : "Enabling") + " WIFI AP", Toast.LENGTH_SHORT).show();
					}
				});

				wifiTetherManager.setEnabled(!enabled);
				
				// Polls once per second while the state is DISABLING or ENABLING.
				while(wifiTetherManager.getWifiApState() == WifiTetherManager.WIFI_AP_STATE_DISABLING || 
					  wifiTetherManager.getWifiApState() == WifiTetherManager.WIFI_AP_STATE_ENABLING)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch(Exception e)
					{
						//In case the sleep is cancelled
					}
				}
				
				try
				{
					// Waits a further 2 seconds after the transition before reading the final
					// state.
					Thread.sleep(2000);
				}
				catch(Exception e)
				{
					//In case the sleep is cancelled
				}
				
				final boolean nowEnabled = wifiTetherManager.isWifiApEnabled();
				
				mainView.post(new Runnable()
				{
					@Override
					public void run()
					{
						String msg;
						
						if(enabled == nowEnabled)
						{
							msg = "Failed to " + (enabled ? "disable" : "enable") + " AP";
						}
						else
						{
							msg = "AP " + (nowEnabled ? "Enabled" : "Disabled") + "!";
						}
						
						Toast.makeText(SAActivity.this, msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
	
	/**
	 * The current center frequency, the source's or without one the display's, is read on the pool,
	 * and the dialog is built on the UI thread. On Ok the display updates at once and a connected
	 * source is set later on the pool. An unparsable entry changes neither.
	 */
	public void showFrequencyDialog()
	{
		pool.submit(new Runnable()
		{
			@Override
			public void run()
			{
				final DataControllerProvider provider = connectionFactory.getDataControllerProvider();
				// Reads from the controller when there is one, otherwise from what the FFT view
				// currently displays.
				final long center = (provider != null && provider.getController() != null) ? provider.getController().getCenterFrequency() : dataViewBinder.fftView.getDisplayCenterFrequency();
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						final EditText et = new EditText(SAActivity.this);
						// Prefills the box with the value formatted by
						// Frequency.Unit.toBestString.
						et.setText(Frequency.Unit.toBestString(center, true));
						
						new AlertDialog.Builder(SAActivity.this).setTitle("Center Frequency").setMessage("Enter New Center Frequency")
								.setView(et).setPositiveButton("Ok", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										try
										{
											//Get the value
											Editable value = et.getText();
											String str = value.toString();
											
											System.out.println("New Frequency: " + str);
											
											final Frequency f = Frequency.parse(str);
											
											//Set the new frequency to see in the Spectrum
											dataViewBinder.fftView.setDisplayCenterFrequency(f.getValue());
											
											pool.submit(new Runnable()
											{
												@Override
												public void run()
												{
													// The provider is looked up again when the job runs,
													// because the connection may have changed while the
													// dialog was open.
													DataControllerProvider source = connectionFactory.getDataControllerProvider();
													if (source != null && source.getController() != null) source.getController().setCenterFrequency(f.getValue());
												}
											});
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
									}
								}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// Do nothing
									}
								}).show();
					}
				});
			}
		});
	}
	
	/**
	 * Null means the dialog is prefilled with the stored key.
	 */
	public void showLicDialog()
	{
		this.showLicDialog(null);
	}
	public void showLicDialog(final String defaultText)
	{
		pool.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// The stored key is read on the pool thread. The dialog itself is built on the UI
				// thread.
				final String currentStoredLic = defaultText == null ? lManager.getStoredLicKey() : defaultText;
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						final EditText et = new EditText(SAActivity.this);
						// If the key equals the fixed literal compared here, the box is left
						// empty.
						if (!currentStoredLic.equals("4815162342481516234248151623424815162342")) {
							et.setText(currentStoredLic);
						}
						// The title compares the stored key's validity with the candidate's. Valid
						// stored plus invalid candidate gives "New Key Invalid", and valid plus
						// valid gives "Key Valid". Invalid stored plus valid candidate gives "New
						// Key Valid", and invalid plus invalid gives "License Key Required".
						String title = "";
						if (lManager.isKeyValid()) {
							if (!lManager.isKeyValid(currentStoredLic)) {
								title = "New Key Invalid";
							} else {
								title = "Key Valid";
							}
						} else {
							if (lManager.isKeyValid(currentStoredLic)) {
								title = "New Key Valid";
							} else {
								title = "License Key Required";
							}
						}
						
						new AlertDialog.Builder(SAActivity.this).setTitle(title).setMessage("Device ID: " + lManager.getDeviceSerialNumber())
								.setView(et).setPositiveButton("Ok", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										try
										{
											//Get the value
											Editable value = et.getText();
											final String str = value.toString();
											
											// Blank input is stored as an empty key without
											// validation.
											if (str.trim().equals("")) {
												lManager.storeLicKey("");
											} else {
												if (lManager.isKeyValid(str)) {
													lManager.storeLicKey(str);
												} else {
													// An invalid key is not stored. Pressing OK on the
													// alert reopens this dialog prefilled with the
													// rejected text so it can be corrected.
													new AlertDialog.Builder(SAActivity.this).setTitle("Invalid Key").setMessage("Key is invalid, please try again").setPositiveButton("OK", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															showLicDialog(str);
														}
													}).show();
												}
											}
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
									}
								}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// Do nothing
									}
								}).setNeutralButton("Scan", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// Starts a barcode scan. Its result arrives in
										// onActivityResult, which reopens this dialog with the
										// scanned text.
										IntentIntegrator integrator = new IntentIntegrator(SAActivity.this);
										integrator.initiateScan();
									}
								}).show();
					}
				});
			}
		});
	}
	
	/**
	 * Closes the current provider, if any. onDestroy calls it.
	 */
	protected void cleanup()
	{
		if(this.connectionFactory.getDataControllerProvider() != null)
		{
			this.connectionFactory.getDataControllerProvider().close();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Cleanup errors are swallowed so super.onDestroy always runs.
		try
		{
			this.cleanup();
		}
		catch(Exception e)
		{
			
		}
		super.onDestroy();
	}
}
