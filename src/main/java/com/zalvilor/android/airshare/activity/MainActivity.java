/*
 * Runs the home screen: a side drawer with a menu and user header, pulsing send and receive
 * buttons, and on first launch a two-step guide overlay. onCreate starts an update check whose
 * result comes back through a callback that posts dialogs to the UI thread. It then builds fields,
 * views and listeners in a fixed order. Button, menu-row and overlay clicks all go through onClick
 * or onItemClick, which open other screens and log a named event. Receiving first tries to switch
 * mobile data off, and back presses are filtered by two drawer-state flags set by the drawer
 * listener.
 */
package com.zalvilor.android.airshare.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.adapter.MenuAdapter;
import com.zalvilor.android.airshare.bean.UpdateInfo;
import com.zalvilor.android.airshare.dialog.ForceUpdateDialog;
import com.zalvilor.android.airshare.dialog.RateUsDialog;
import com.zalvilor.android.airshare.dialog.UpdatePromptDialog;
import com.zalvilor.android.airshare.service.HotSpotService;
import com.zalvilor.android.airshare.service.WifiRestorer;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.ApkIconUtils;
import com.zalvilor.android.airshare.utils.ApkUpdater;
import com.zalvilor.android.airshare.utils.ApkUpdater.UpdateCallback;
import com.zalvilor.android.airshare.utils.DensityUtils;
import com.zalvilor.android.airshare.utils.MobileDataUtils;
import com.zalvilor.android.airshare.utils.NetworkUtils;
import com.zalvilor.android.airshare.utils.PermissionUtils;
import com.zalvilor.android.airshare.utils.PermissionUtils.ActivityCallback;
import com.zalvilor.android.airshare.utils.PermissionUtils.ActivityEnterCallbackBase;
import com.zalvilor.android.airshare.utils.PrefsUtils;
import com.zalvilor.android.airshare.utils.PulseAnimator;
import com.zalvilor.android.airshare.utils.ShareUtils;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.airshare.utils.UserPrefs;
import com.zalvilor.android.airshare.view.SmartDialog;
import com.zalvilor.android.airshare.view.mask.MaskLayer;
import com.zalvilor.android.airshare.view.mask.MaskLayer.MaskCallback;
import com.zalvilor.android.airshare.view.mask.MaskLayer.MaskParams;
import com.zalvilor.android.hishare.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the single click listener for its buttons, the drawer header and the guide overlays,
 * dispatching on the clicked view's id.
 */
public class MainActivity extends BaseActivity implements OnClickListener {
    public static final String SHOW_UPDATE_DIALOG = "ShowUpdateDialog";
    /**
     * Request code for the settings screen opened from the receive dialog; onActivityResult
     * matches it and goes on to the receiver search whatever the result code.
     */
    private static final int REQUEST_CODE_SETTINGS = 1001;
    /**
     * Only this request code makes onRequestPermissionsResult reload the user header.
     */
    private static final int REQUEST_CODE_STORAGE = 101;

    private DrawerLayout drawerLayout;
    private ImageView sendFileButton;
    private ImageView receiveFileButton;
    private ImageView openDrawerButton;
    private ImageView userHeadView;
    private UserPrefs userConfig;
    private TextView userNameView;
    private LinearLayout userInfoLayout;
    private Context context;
    private boolean isFirstLaunch;
    private MaskLayer maskLayer;
    private PulseAnimator pulseAnimator;
    private RateUsDialog ratingDialog;
    private ListView menuListView;
    /**
     * Written by the drawer listener and read by onKeyDown; decides whether back closes the drawer
     * or leaves the screen.
     */
    private boolean drawerOpened = false;
    private boolean drawerSliding = false;
    private SmartDialog smartDialog;

    /**
     * Index into SmartShare.getUserIcons(), chosen in refreshUserHead and written back to
     * UserPrefs.
     */
    private int headIndex;
    private AnalyticsLogger statsTracker;

    @Override protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		Log.e("DBG", "Main");

		setContentView(R.layout.activity_main);
		statsTracker = new AnalyticsLogger(this);
		// The callback keeps only a weak reference to this activity, so a pending check does not
		// keep a finished screen alive.
		ApkUpdater.showUpdateDialogIfNeeded(this, new OptionalUpdateListener(this));

		// Order matters: initFields supplies pulseAnimator and userConfig that initViews uses.
		// initData attaches listeners to views and ratingDialog created in initViews. The guide
		// mask needs R.id.share_this_app to exist.
		initFields();
		initViews();

		initData();

		showGuideMask();
	}

	@Override protected void initWindowFeatures() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Runs on every resume: restarts the pulse that onPause stops and asks for the permission set
	 * again. Once that request enters, ServiceStartCallback asks for more permissions and sets up
	 * WifiRestorer. A token sync is also started each time.
	 */
	@Override public void onResume() {
		super.onResume();

		pulseAnimator.start();
		PermissionUtils.requestPermissions(
				0,
				this,
				new ServiceStartCallback(),
				PermissionUtils.PERMISSIONS
		);

		syncAccount();
	}

	/**
	 * The "is_first" extra defaults to false when the intent or the extra is missing, so the guide
	 * overlay only appears when the launching intent passes true.
	 */
	private void initFields() {
		context = this;

		Intent intent = getIntent();
		if (intent != null) {
			isFirstLaunch = intent.getBooleanExtra("is_first", false);
		}

		userConfig = new UserPrefs();

		pulseAnimator = PulseAnimator.getInstance(this);
	}

	/**
	 * Menu titles come from a string array, and onItemClick acts on positions 0 to 4, so the array
	 * order must match those cases.
	 */
	@Override protected void initViews() {
		MenuAdapter menuAdapter = new MenuAdapter(this);
		drawerLayout = findViewById(R.id.main_drawer_layout);
		openDrawerButton = findViewById(R.id.main_open_drawer);
		userHeadView = findViewById(R.id.main_drawer_user_head);
		userNameView = findViewById(R.id.main_drawer_user_name_tv);

		receiveFileButton = findViewById(R.id.main_receive_file);
		sendFileButton = findViewById(R.id.main_send_file);

    	menuListView = findViewById(R.id.leftMenu);
		userInfoLayout = findViewById(R.id.main_drawer_userinfo_layout);
        
		smartDialog = findViewById(R.id.smart_dialog);

		menuListView.setAdapter(menuAdapter);
		menuAdapter.replaceItems(Arrays.asList(getResources().getStringArray(R.array.leftmenu_title)));

		pulseAnimator.setTargets(sendFileButton, receiveFileButton);
		// Only schedules the pulse; onResume also calls start, and onPause and onDestroy stop and
		// release it.
		pulseAnimator.scheduleStart();

		ratingDialog = new RateUsDialog(this);
		refreshUserHead();
		// Despite its name, this only caches app icons on a background thread the first time the
		// app runs.
		checkForUpdate();
	}

	/**
	 * Shows the stored user name and icon and writes both back. The name is shown and set as the
	 * share token only when it is non-empty.
	 */
	private void refreshUserHead() {
		String userName = userConfig.getUserName();
		if (userName.length() > 0) {
			userNameView.setText(userName);
			SmartShare.setToken(userName);
		}
		// With no stored head position, the index comes from the name's hash modulo the icon
		// count. For example, a hash of 10 with 4 icons gives 10 % 4 = 2. Storing it at the end of
		// the method means later calls take the else branch and keep the same icon.
		if(-1 == (Integer)PrefsUtils.getValue("user_head_position", -1)){
			headIndex = Math.abs(userName.hashCode()) % SmartShare.getUserIcons().length;
		}else{
			headIndex = userConfig.getUserHeadPosition();
		}

		int drawId = SmartShare.getUserIcons()[headIndex];
		userHeadView.setImageResource(drawId);

		userConfig.setUserName(userName);
		userConfig.setUserHeadPosition(headIndex);
	}

	/**
	 * Shown only on first launch. The first overlay highlights the share button. Its mask_share
	 * click reaches onClick, which swaps in the history overlay, and that overlay's mask_history
	 * click dismisses the layer. Both overlays are offset 16dp right and 60dp down.
	 */
	private void showGuideMask() {
		if (isFirstLaunch) {
			maskLayer = new MaskLayer(this);
			maskLayer.setBackgroundRes(R.color.mainpage_masklayer_bg);
			maskLayer.addMask(R.id.share_this_app, R.layout.layout_share_masklayer, new MaskCallback() {
				@Override public void adjust(float width, float height, RectF viewRect, MaskParams params) {
					params.offsetX = DensityUtils.dpToPx(context, 16);
					params.offsetY = DensityUtils.dpToPx(context, 60);
				}
			});
			maskLayer.show();
			maskLayer.getView().findViewById(R.id.mask_share).setOnClickListener(this);
		}
	}

	/**
	 * Only the storage request code refreshes the header, so a picture or name that depends on
	 * that permission shows once it is granted.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case REQUEST_CODE_STORAGE:
			refreshUserHead();

			break;
		default:
			break;
		}
	}

	/**
	 * Must run after initViews, since every view and the rating dialog used here are created
	 * there.
	 */
	@Override protected void initData() {
		openDrawerButton.setOnClickListener(this);
    	menuListView.setOnItemClickListener(this);
    	userInfoLayout.setOnClickListener(this);
		sendFileButton.setOnClickListener(this);
		receiveFileButton.setOnClickListener(this);
		findViewById(R.id.share_this_app).setOnClickListener(this);
		findViewById(R.id.receive_file_history).setOnClickListener(this);

		ratingDialog.setNegativeListener(null);
		// The rating is cast to int, so a fractional 4.5 becomes 4 and goes to feedback; only a
		// full 5 tries the store. The feedback screen still gets the unrounded float as
		// "rateScore".
		ratingDialog.setPositiveListener(new OnClickListener() {
			@Override public void onClick(View v) {
				int rating = (int)ratingDialog.getRating();
				ratingDialog.dismiss();
				if (rating == 5) {
					// Opens the store page only if the store app package is installed, and
					// otherwise shows a toast.
					if (!ApkIconUtils.isPackageInstalled(context, "com.android.vending")) {
						ToastUtils.showLongToastRes(context, R.string.googleplay_market_notfound);
					} else {
						ShareUtils.openVendingPage(context);
					}
				} else {
					Intent intent = new Intent(context, FeedbackActivity.class);
					intent.putExtra("rateScore", ratingDialog.getRating());
					startActivity(intent);
				}
			}
		});

		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override public void onDrawerStateChanged(int newState) {
				// A drag released back to where it started settles with no opened or closed event.
				if (newState == DrawerLayout.STATE_IDLE) {
					drawerSliding = false;
				}
			}

			@Override public void onDrawerSlide(View drawerView, float slideOffset) {
				// drawerSliding is set on any slide and cleared when the drawer settles, so back
				// presses mid-gesture are dropped.
				drawerSliding = true;
			}

			// Logs a drawer-open event every time the drawer finishes opening, whether by button
			// or by swipe.
			@Override public void onDrawerOpened(View drawerView) {
				drawerOpened = true;
				drawerSliding = false;

				statsTracker.logUserEvent("MP_LEFTBAR");
			}

			@Override public void onDrawerClosed(View drawerView) {
				drawerOpened = false;
				drawerSliding = false;

			}
		});
	}

	/**
	 * Runs once per install while the first-run flag is set. The flag is cleared at the start of
	 * the background thread, so a later launch skips caching even if this run has not finished.
	 */
	private void checkForUpdate() {
		final UserPrefs userPrefs = new UserPrefs();

		if (userPrefs.isFirst()) {
			Thread updateCheckThread = new Thread() {
				@Override public void run() {
					userPrefs.setFirst(false);
					ApkIconUtils.cacheIcons(activity);
				}
			};
			updateCheckThread.start();
		}
	}

	/**
	 * Reloads the name and icon when an existing instance receives a new intent; the first-launch
	 * flag is not read again here.
	 */
	@Override protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		refreshUserHead();
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_open_drawer:
			drawerLayout.openDrawer(Gravity.START);
			break;
		case R.id.share_this_app:
			openPage(ShareAppActivity.class);
			statsTracker.logUserEvent("MP_INVITE");
			break;
		case R.id.receive_file_history:
			openPage(ReceivedHistoryActivity.class);
			statsTracker.logUserEvent("MP_RECEIVED_FILE");
			break;
		case R.id.main_send_file:
			startSending();
			statsTracker.logUserEvent("MP_SEND");
			break;
		case R.id.main_receive_file:
			receiveFile();
			statsTracker.logUserEvent("MP_RECEIVE");
			break;
		// This id lives in the history overlay's layout, so the click only arrives while that
		// overlay is shown.
		case R.id.mask_history://history_mask
			maskLayer.dismiss();
			break;
		// This id lives in the share overlay's layout; clicking it moves the guide on to its
		// second step.
		case R.id.mask_share:
			showHistoryMask();
			break;
		case R.id.main_drawer_userinfo_layout:
			openPage(UserInfoSettingActivity.class);
			statsTracker.logUserEvent("MN_HEAD");
			break;
		default:
			break;
		}
    }
    
    /**
     * Every path ends at the receiver search. If data is already off, or switching it off
     * succeeds, the search opens at once. If switching fails, a settings intent is resolved;
     * without one the search opens anyway, and with one the user is first asked to switch data off
     * by hand.
     */
    private void receiveFile(){

    	boolean dataOn = MobileDataUtils.isMobileDataEnabled(getApplication());
		boolean dataOff = true;
		Intent dataSettingsIntent = null;
    	if(dataOn){
    		dataOff = MobileDataUtils.toggleMobileData(getApplication(), false);
    	}
    	
    	if(!dataOff){
    		dataSettingsIntent = resolveDataSettingsIntent();
    	}
    	if(dataOff){
			//不需要关闭，或者关闭移动数据成功
			openPage(LookingReceiverActivity.class);
		}else if(dataSettingsIntent != null){
			//打开数据设置手动关闭
        	smartDialog.setBackgroundResource(R.color.transparent);
        	
        	final Intent settingsIntent = dataSettingsIntent;
        	smartDialog.getBuilder()
        		.setCancelOnOutside(true)
        		.setTitle(getString(R.string.data_confirm_title))
        		.setContentText(getString(R.string.data_confirm_content))
        		.setNegativeText(getString(R.string.data_confirm_no))
        		.setNegativeListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openPage(LookingReceiverActivity.class);
						smartDialog.dismiss();
					}
				})
        		.setPositiveText(getString(R.string.data_confirm_yes))
        		.setPositiveListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The result is handled in onActivityResult, which opens the search when
						// the user returns. If no activity handles the intent, the search opens
						// straight away.
						try {
							startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS);
						} catch (ActivityNotFoundException e) {
							openPage(LookingReceiverActivity.class);
						}
						smartDialog.dismiss();
					}
				})
        		.show();
        }else{
        	//无法打开设置界面
        	openPage(LookingReceiverActivity.class);
        }

    }

	/**
	 * First tries the data-usage screen inside the settings package, then the general settings
	 * screen, and returns null when neither resolves to any activity.
	 */
	private Intent resolveDataSettingsIntent() {
		Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
		ComponentName cn = new ComponentName("com.android.settings",
				"com.android.settings.Settings$DataUsageSummaryActivity");
		intent.setComponent(cn);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(intent,
				131072);
		if (activities == null || activities.size() == 0) {
			intent = new Intent(Settings.ACTION_SETTINGS);
			activities = pm.queryIntentActivities(intent,
					131072);
			if (activities == null || activities.size() == 0) {
				intent = null;
			}
		}
		return intent;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_CODE_SETTINGS == requestCode) {
			openPage(LookingReceiverActivity.class);
		}
	}

	/**
	 * Positions follow the leftmenu_title array order set in initViews; other positions are
	 * ignored.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			openPage(ReceivedHistoryActivity.class);
			statsTracker.logUserEvent("MN_RECEIVE");
			break;
		case 1:
			openPage(ShareAppActivity.class);
			statsTracker.logUserEvent("MN_INVITE");
			break;
		case 2:
			ratingDialog.show();
			statsTracker.logUserEvent("MN_SCORE");
			break;
		case 3:
			openPage(FeedbackActivity.class);
			statsTracker.logUserEvent("MN_FEEDBACK");
			break;
		case 4:
			openPage(AboutActivity.class);
			statsTracker.logUserEvent("MN_ABOUT");
			break;
		default:
			break;
		}
	}

	/**
	 * Relies on maskLayer set by showGuideMask; it is reached only through the mask_share click
	 * that exists once that method ran. The same layer is dismissed, given a second mask over the
	 * history button and shown again.
	 */
	private void showHistoryMask() {
		maskLayer.dismiss();
		maskLayer.addMask(R.id.receive_file_history, R.layout.layout_history_masklayer, new MaskCallback() {
			@Override public void adjust(float width, float height, RectF viewRect, MaskParams params) {
				params.offsetX = DensityUtils.dpToPx(context, 16);
				params.offsetY = DensityUtils.dpToPx(context, 60);
			}
		});
		maskLayer.show();
		maskLayer.getView().findViewById(R.id.mask_history).setOnClickListener(this);
	}

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target in this task to the
	 * top instead of stacking another copy.
	 */
	private void openPage(Class<?> clazz) {
		Intent intent = new Intent();
		intent.setClass(context, clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Opens the send screen with "is_startscan" set to true, using the same reorder flag as
	 * openPage.
	 */
	private void startSending() {
		Intent intent = new Intent(this, SmartShareMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("is_startscan", true);
		startActivity(intent);
	}

	/**
	 * Runs off the UI thread each time the screen resumes. It fetches a token only when the
	 * network is connected and no access token is held yet.
	 */
	private void syncAccount() {
		new Thread(new Runnable() {
			@Override public void run() {
				String tokenId = SmartShare.getInstance().getAccessToken();
				boolean isNetConnected = NetworkUtils.isNetworkConnected();
				if(isNetConnected && TextUtils.isEmpty(tokenId)){
					SmartShare.getInstance().fetchToken();
				}
			}
		}).start();
	}

	/**
	 * Back is always consumed. While the drawer is sliding nothing happens. An open drawer is
	 * closed. Otherwise the hotspot state is restored through HotSpotService before the activity
	 * finishes. Other keys go to the superclass.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!drawerSliding){
			    if(drawerOpened){
			        drawerLayout.closeDrawers();
			    }else{
			        HotSpotService.restore(getApplication());
			        finish();
			    }
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override public void onPause() {
		super.onPause();
		// Pairs with the start in onResume, so the buttons pulse only while the screen is in the
		// foreground.
		pulseAnimator.stop();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		pulseAnimator.release();
	}

	/**
	 * Permission callback that, on entry, opens the feedback screen and logs the same event as
	 * menu position 3.
	 */
	class FeedbackPermissionCallback extends ActivityEnterCallbackBase {
		@Override public void onActivityEnter(Activity activity) {
			super.onActivityEnter(activity);
			openPage(FeedbackActivity.class);
			statsTracker.logUserEvent("MN_FEEDBACK");
		}
	}

	class NoopPermissionCallback extends ActivityCallback {
		@Override public void onActivityEnter(Activity activity) {
			super.onActivityEnter(activity);
		}
	}

	/**
	 * Callback for the first permission request in onResume. On entry it asks again with request
	 * code 1 and no explicit list, then initialises WifiRestorer with this activity.
	 */
	class ServiceStartCallback extends ActivityEnterCallbackBase {
		@Override public void onActivityEnter(Activity activity) {
			super.onActivityEnter(activity);
			PermissionUtils.requestPermissions(1, MainActivity.this, new NoopPermissionCallback());
			WifiRestorer.init(MainActivity.this);
		}
	}

	/**
	 * Handles an optional update result. If the activity is already collected, the result is
	 * dropped; otherwise a non-cancelable dialog is shown on the UI thread, picked by whether a
	 * market is available.
	 */
	static class OptionalUpdateListener implements UpdateCallback {
		private WeakReference<MainActivity> activityRef;

		OptionalUpdateListener(MainActivity activity) {
			this.activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override public void onUpdateChecked(final boolean marketAvailable, final UpdateInfo.Data _data) {
			final Activity a = activityRef.get();
			if (a != null) {
				a.runOnUiThread(new Runnable() {
					@Override public void run() {
						if (marketAvailable) {
							showMarketDialog(a, _data);
						} else {
							showBrowserDialog(a, _data);
						}
					}
				});
			}
		}

		private void showMarketDialog(final Activity activity, final UpdateInfo.Data _data) {
			final UpdatePromptDialog installDialog = new UpdatePromptDialog(activity);
			installDialog.setCancelable(false);
			// The first listener reloads the dialog view, then opens install settings when
			// ApkIconUtils.canInstallUnknownApps is true, and otherwise downloads the APK from
			// _data.url. The second listener only reloads the view.
			installDialog.show(new OnClickListener() {
				@Override public void onClick(View v) {
					installDialog.initView();
					installDialog.loadData();

					if(ApkIconUtils.canInstallUnknownApps(activity)) {
						ApkIconUtils.openInstallSettings(activity);
					} else {
						ApkUpdater.downloadApk(_data.url, activity.getApplicationContext());
					}
				}
			}, new OnClickListener() {
				@Override public void onClick(View v) {
					installDialog.initView();
					installDialog.loadData();
				}
			}
			);
		}

		/**
		 * The first listener makes a three-way choice: the install-settings screen when
		 * canInstallUnknownApps is true, else the update URL in a browser if one resolves, else an
		 * in-app download.
		 */
		private void showBrowserDialog(final Activity activity, final UpdateInfo.Data _data) {
			final ForceUpdateDialog updateDialog = new ForceUpdateDialog(activity);
			updateDialog.setCancelable(false);
			updateDialog.show(new OnClickListener() {
				@Override public void onClick(View v) {
					if(ApkIconUtils.canInstallUnknownApps(activity)) {
						ApkIconUtils.openInstallSettings(activity);
					} else if (canOpenBrowser(activity)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);  
						intent.setData(Uri.parse(_data.url));
						activity.startActivity(intent);
					} else {
						ApkUpdater.downloadApk(_data.url, activity.getApplicationContext());
					}
				}
			}, new OnClickListener() {
				@Override public void onClick(View v) {
					updateDialog.initView();
					updateDialog.loadData();
				}
			}
			);
		}

		/**
		 * Returns true when at least one activity answers a browsable VIEW intent for a plain web
		 * URI; a null or empty query result gives false.
		 */
		private boolean canOpenBrowser(final Context context) {
			final PackageManager pm = context.getPackageManager();

			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			browserIntent.setData(Uri.parse("http://"));
			List<ResolveInfo> activities = pm.queryIntentActivities(browserIntent, 32);
			if (activities != null && !activities.isEmpty()) {
				return true;
			}

			return false;
		}

	}

	/**
	 * Same flow as OptionalUpdateListener. Here the market path always downloads directly, and the
	 * browser path closes the activity after handing off the update.
	 */
	static class ForcedUpdateListener implements UpdateCallback {
		private WeakReference<MainActivity> activityRef;

		ForcedUpdateListener(MainActivity activity) {
			this.activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override public void onUpdateChecked(final boolean marketAvailable, final UpdateInfo.Data _data) {
			final Activity a = activityRef.get();
			if (a != null) {
				a.runOnUiThread(new Runnable() {
					@Override public void run() {
						if (marketAvailable) {
							showMarketDialog(a, _data);
						} else {
							showBrowserDialog(a, _data);
						}
					}
				});
			}
		}

		private void showMarketDialog(final Activity activity, final UpdateInfo.Data _data) {
			final UpdatePromptDialog installDialog = new UpdatePromptDialog(activity);
			installDialog.setCancelable(false);
			installDialog.show(new OnClickListener() {
				@Override public void onClick(View v) {
					installDialog.initView();
					installDialog.loadData();

					ApkUpdater.downloadApk(_data.url, activity.getApplicationContext());
				}
			}, new OnClickListener() {
				@Override public void onClick(View v) {
					installDialog.initView();
					installDialog.loadData();
				}
			}
			);
		}

		private void showBrowserDialog(final Activity activity, final UpdateInfo.Data _data) {
			final ForceUpdateDialog updateDialog = new ForceUpdateDialog(activity);
			updateDialog.setCancelable(false);
			updateDialog.show(new OnClickListener() {
				// activity.finish() runs after either branch, so once this button is pressed the
				// home screen is closed whether the update went to a browser or to a download.
				@Override public void onClick(View v) {
					updateDialog.initView();
					updateDialog.loadData();
					if (canOpenBrowser(activity)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);  
						intent.setData(Uri.parse(_data.url));
						activity.startActivity(intent);
					} else {
						ApkUpdater.downloadApk(_data.url, activity.getApplicationContext());
					}
					activity.finish();
				}
			}, new OnClickListener() {
				@Override public void onClick(View v) {
					updateDialog.initView();
					updateDialog.loadData();
				}
			}
			);
		}

		/**
		 * Same check as in OptionalUpdateListener: true only when the web-view query returns a
		 * non-empty list.
		 */
		private boolean canOpenBrowser(final Context context) {
			final PackageManager pm = context.getPackageManager();

			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			browserIntent.setData(Uri.parse("http://"));
			List<ResolveInfo> activities = pm.queryIntentActivities(browserIntent, 32);
			if (activities != null && activities.size() > 0) {
				return true;
			}

			return false;
		}

	}

}
