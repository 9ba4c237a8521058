/*
 * Runs the app's whole page system inside one activity. It keeps a stack of page objects in a
 * single container view, reacts to typed messages from the application's message center, and turns
 * launch or notification intents into page switches, installs, uninstalls and statistic counts.
 * onCreate either hands off to the guide activity or calls initContent, which inflates the layout,
 * registers for messages, shows the main page and builds the side menu; onMessage and handleIntent
 * rely on that setup. Only showPage and popPage change pageStack, currentPage and the container's
 * children, and both finish by syncing the side menu's enabled state. The upgrade, warning,
 * delete, sign-conflict and exit prompts share one ConfirmDialog, so each caller overwrites its
 * title, buttons, content and callback before showing it.
 */
package cn.brivovia.gamemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.stat.StatReporter;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.IndexSwitchMessage;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.browser.urldirect.UrlDownloader;
import cn.brivovia.gamemanager.system.page.AboutPage;
import cn.brivovia.gamemanager.system.page.BasePage;
import cn.brivovia.gamemanager.system.page.CategoryDetailPage;
import cn.brivovia.gamemanager.system.page.DataPacketPage;
import cn.brivovia.gamemanager.system.page.FavoritePage;
import cn.brivovia.gamemanager.system.page.FeedbackPage;
import cn.brivovia.gamemanager.system.page.ForumPage;
import cn.brivovia.gamemanager.system.page.GameCalendarPage;
import cn.brivovia.gamemanager.system.page.GameChannelPage;
import cn.brivovia.gamemanager.system.page.GameDetailPage;
import cn.brivovia.gamemanager.system.page.KeywordsDetailPage;
import cn.brivovia.gamemanager.system.page.MainPage;
import cn.brivovia.gamemanager.system.page.MorePkgsPage;
import cn.brivovia.gamemanager.system.page.MyGameStylePage;
import cn.brivovia.gamemanager.system.page.MyGiftPage;
import cn.brivovia.gamemanager.system.page.MyInterestedGamePage;
import cn.brivovia.gamemanager.system.page.NetworkMonitorPage;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gamemanager.system.page.PageType;
import cn.brivovia.gamemanager.system.page.RecommendPage;
import cn.brivovia.gamemanager.system.page.RemotePage;
import cn.brivovia.gamemanager.system.page.SearchHomePage;
import cn.brivovia.gamemanager.system.page.SearchResultPage;
import cn.brivovia.gamemanager.system.page.SettingsPage;
import cn.brivovia.gamemanager.system.page.SlideShowPage;
import cn.brivovia.gamemanager.system.page.SpaceManagerPage;
import cn.brivovia.gamemanager.system.page.SpecialDownloadPage;
import cn.brivovia.gamemanager.system.page.SpecialInnerPage;
import cn.brivovia.gamemanager.system.page.SpecialPage;
import cn.brivovia.gamemanager.system.page.WebDialogPage;
import cn.brivovia.gamemanager.system.page.auxiliary.SideMenuController;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.system.service.UpgradeService;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;
import cn.brivovia.gamemanager.system.ui.ConfirmDialog;
import cn.brivovia.gamemanager.system.ui.LoadingDialog;
import cn.brivovia.gamemanager.system.ui.NightModeController;
import cn.brivovia.gamemanager.system.ui.ReportCallback;
import cn.brivovia.gamemanager.system.ui.ReportDialog;
import cn.brivovia.gamemanager.system.ui.UpdateProgressDialog;
import cn.brivovia.gamemanager.system.ui.SlidingMenu.SlidingMenu;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.AppVersionHelper;
import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gamemanager.util.DateUtils;
import cn.brivovia.gamemanager.util.DownloadChecker;
import cn.brivovia.gamemanager.util.JsonPrefs;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gamemanager.util.UpdateDownloadTask;
import cn.brivovia.gamemanager.util.WindowStyleUtil;
import cn.brivovia.gameqq.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every message type registered in registerMessages arrives in onMessage. It is also the click
 * listener for the report dialog's two buttons, because showReportDialog passes this to
 * ReportDialog.
 */
public class MainActivity extends Activity implements View.OnClickListener,
		MessageListener {
	/**
	 * Static, so it outlives a single instance. It becomes true only at the end of initContent and
	 * false on the guide redirect or in releaseResources. handleIntent reads it to tell whether a
	 * notification click found the UI already running.
	 */
	public static boolean mainReady = false;
	/**
	 * Pages in display order; the last element is the page on screen. Whenever mainPage is shown
	 * through showPage the stack is cleared first, so the main page then sits alone at the bottom.
	 */
	private LinkedList<BasePage> pageStack = new LinkedList<BasePage>();
	boolean extraFlag = false;
	/**
	 * After showPage or popPage this is always the last element of pageStack. It stays null until
	 * initContent shows the main page.
	 */
	BasePage currentPage;
	/**
	 * Created once in initContent and reused. Later showPage(mainPage) calls bring back this same
	 * object rather than a new one.
	 */
	private MainPage mainPage;
	/**
	 * Set only in initContent. releaseResources checks it for null because the guide path finishes
	 * the activity without ever setting it.
	 */
	private ViewGroup container;
	/**
	 * Set in onCreate before any branching and cleared in onDestroy, so getInstance returns null
	 * outside that window.
	 */
	private static MainActivity instance;
	/**
	 * Becomes false while the recommend page opened at startup is up, and true again when
	 * RECOMMEND_PAGE_IS_CLOSE arrives.
	 */
	boolean recommendShown = true;
	/**
	 * Set by the my-games jump requests in handleIntent. The next NATIVE_DEFAULT_ACTION_STATE
	 * message is then skipped once and clears it, so the menu state set by the jump is not
	 * overwritten.
	 */
	private boolean fromMyGamesJump = false;
	/**
	 * Millisecond timestamp of the last onResume. onPause turns it into whole seconds in the
	 * foreground and then zeroes it, so a period is counted only once.
	 */
	private long resumeTime;
	private long pauseTime;
	MessageCenter messageCenter;

	private StatReporter statsReporter;

	/**
	 * True between onResume and onPause.
	 */
	private static boolean resumed = false;
	/**
	 * Null until initSlidingMenu runs in initContent. Some handlers check for null while others
	 * assume the menu is already built.
	 */
	SideMenuController slidingMenu;
	LoadingDialog progressDialog;
	/**
	 * Despite its name, this single instance backs every confirm dialog here: upgrade, download
	 * warning, delete record, sign conflict and exit.
	 */
	ConfirmDialog upgradeDialog;
	private UpdateProgressDialog updateProgressDialog;
	/**
	 * The option chosen in the report dialog. It is stored when the submit button is clicked, just
	 * before the callback's onSubmit runs.
	 */
	String reportContent;
	ReportDialog reportDialog;
	/**
	 * Read and cleared by the PACKAGE_UNINSTALLED case. If the removed package matches pkgName and
	 * targetPath still exists, that APK is installed.
	 */
	DownloadRecord pendingRecord;
	private NightModeController nightModeController;
	BrivoViaClientApplication app;

	/**
	 * These package-level static bridges let classes in this package call the activity's private
	 * methods. The task and callback classes built with this activity are referenced without
	 * imports, so they live in this package.
	 */
	static void callShowSignConflictDialog(MainActivity activity, ConfirmCallback callback) {
		activity.showSignConflictDialog(callback);
	}

	static void callUninstallPackage(MainActivity activity, String packageName) {
		activity.uninstallPackage(packageName);
	}

	static void callInitContent(MainActivity activity, boolean launchMyGamesPage) {
		activity.initContent(launchMyGamesPage);
	}

	static boolean callShouldShowMenu(MainActivity activity, Class pageClass) {
		return activity.shouldShowMenu(pageClass);
	}

	static void callInstallApk(MainActivity activity, DownloadRecord record) {
		activity.installApk(record);
	}

	/**
	 * Returns null before onCreate runs or after onDestroy.
	 */
	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowStyleUtil.apply(getWindow().getDecorView());

		app = (BrivoViaClientApplication) getApplication();
		messageCenter = app.getMessageCenter();
		statsReporter = app.getStatReporter();
		nightModeController = new NightModeController(this);
		app.prepareLaunch();
		instance = MainActivity.this;
		boolean launchMyGamesPage = getIntent().getBooleanExtra(
				"launchmygamespage", false);
		if (!app.isGuideFinished()) {
			// This branch handles a launch aimed at the my-games page that is not a replay from
			// recent tasks. The guide check goes to a worker thread instead of redirecting at
			// once, and nothing here calls initContent, so content, message registration and the
			// menu stay unset until initContent runs.
			if (launchMyGamesPage && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				AppExecutor.runOnWorker(new GuideCheckTask(this, launchMyGamesPage));
			} else {
				mainReady = false;
				// Hands over to the guide activity with all original extras copied, so a request
				// extra for handleIntent survives the detour. This activity then finishes.
				Intent intent = new Intent(MainActivity.this,
						UserGuideActivity.class);

				Intent launchIntent = getIntent();
				if (launchIntent != null) {
					intent.putExtras(launchIntent);
				}
				startActivity(intent);
				finish();
			}
		} else {
			// The guide is already done, so the UI is built right away.
			initContent(launchMyGamesPage);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	/**
	 * <li>注册消息</li>
	 */
	private void registerMessages() {
		// Called once from initContent. releaseResources undoes all of these with a single
		// unregister(this).
		messageCenter.register(MessageType.INSTALL_APP, this);
		messageCenter.register(MessageType.LAUNCH_APP, this);
		messageCenter.register(MessageType.UNINSTALL_APP, this);
		messageCenter.register(MessageType.SWITCH_PAGE, this);
		messageCenter.register(MessageType.SWITCH_INDEX, this);
		messageCenter.register(MessageType.POP_PAGE, this);
		messageCenter.register(MessageType.FORCE_UPGRADE_APP, this);
		messageCenter.register(MessageType.PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD, this);
		messageCenter.register(MessageType.SHOW_REPORT_DIALOG, this);
		messageCenter.register(MessageType.PACKAGE_UNINSTALLED, this);
		messageCenter.register(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY, this);
		messageCenter.register(MessageType.CHANGED_SLIDING_MENU_CAN_PAUSE, this);
		messageCenter.register(MessageType.TOGGLE_SLIDING_MENU, this);
		messageCenter.register(MessageType.SLIDING_MENU_CHECK_UPGRADE_TIME, this);
		messageCenter.register(MessageType.SLIDING_MENU_REBOUND, this);
		messageCenter.register(MessageType.SLIDING_MENU_IS_CLOSED, this);
		messageCenter.register(MessageType.NATIVE_DEFAULT_ACTION_STATE, this);
		messageCenter.register(MessageType.MAIN_PAGE_SWITCH, this);
		messageCenter.register(MessageType.EXIT, this);// 通知退出程序
		messageCenter.register(MessageType.EXTERNAL_SWITCH_PAGE, this);// 通知切换页面
		messageCenter.register(MessageType.CHECK_SDCARD_SIZE, this);
		messageCenter.register(MessageType.SHOW_UPGRADE_MESSAGE_BOX, this);
		messageCenter.register(MessageType.RECOMMEND_PAGE_IS_CLOSE, this);
		messageCenter.register(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
		messageCenter.register(MessageType.SHOW_VERSION_INFO_MESSAGE_BOX, this);
		messageCenter.register(MessageType.OPEN_ASSISTANT_PAGE, this);
		messageCenter.register(MessageType.HAS_NEW_VERSION, this);
		messageCenter.register(MessageType.URL_DIRECTION_DOWNLOAD_FROM_REMOTE, this);
		messageCenter.register(MessageType.URL_DIRECTION_DOWNLOAD_FROM_LOCAL, this);
	}

	/**
	 * <li>显示主体内容</li>
	 */
	private void initContent(boolean launchMyGamesPage) {
		// The order matters. The container must be found before showPage adds to it, and messages
		// are registered before the first page exists, so broadcasts sent while pages build
		// already reach onMessage.
		setContentView(R.layout.main);
		container = (ViewGroup) findViewById(R.id.container);
		registerMessages();
		// Cookies are enabled for the web-based pages. CookieSyncManager needs an instance before
		// it is used, and onResume and onPause call createInstance again before startSync and
		// stopSync.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// mainPage is assigned inside the call, so showPage sees page == mainPage and clears the
		// still-empty stack. slidingMenu is still null here, so updateMenuForPage does nothing for
		// this first page.
		showPage(mainPage = new MainPage(this, launchMyGamesPage));

		initSlidingMenu();
		// A non-empty saved recommend list puts RecommendPage on top of the main page at startup.
		// A missing preference yields "" and opens nothing.
		String recommendList = app.getPreferences().getString(
				"recommend_jsonarray_data", "");
		Logger.debug("recommendList>>" + recommendList);
		if (recommendList != null && !"".equals(recommendList)) {
			showPage(new RecommendPage(this));
			recommendShown = false;
		}
		// Further startup work is deferred by 5000 ms, until after the first page is on screen.
		AppExecutor.runDelayed(5000L, new DelayedStartupTask(this));
		// The intent is handled last, because its requests can show mainPage, reset the menu or
		// send page messages that need everything above.
		handleIntent(getIntent());
		app.getPreferences().edit()
				.putLong("pref_last_open_client",
						System.currentTimeMillis()).commit();
		// This is set last, so a notification request handled by the handleIntent call above sees
		// mainReady as false. It is then counted with foreground 2 or 0, not 1.
		mainReady = true;
	}

	/**
	 * <li>初始化侧滑菜单</li>
	 */
	private void initSlidingMenu() {
		slidingMenu = new SideMenuController();
		SlidingMenu menu = slidingMenu.createMenu(this);
		// The closed listener receives both the activity and the menu it watches.
		menu.setOnClosedListener(new MenuClosedListener(this, menu));
	}

	/**
	 * <li>夜间模式</li>
	 */
	private void applyNightMode() {
		// Night mode defaults to off when the preference was never written.
		if (app.getPreferences().getBoolean("pref_night_model",false)) {
			nightModeController.enableNightMode();
		} else {
			nightModeController.disableNightMode();
		}
	}

	/**
	 * <li>恢复日间模式</li>
	 */
	private void applyDayMode() {
		// Called from onPause, so night mode is applied only while the activity is resumed;
		// onResume reapplies it from the preference.
		nightModeController.disableNightMode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyNightMode();
		CookieSyncManager.createInstance(this).startSync();
		pauseTime = System.currentTimeMillis();
		resumeTime = System.currentTimeMillis();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.applyDayMode();
		if (pauseTime > 0L) {
			pauseTime = 0L;
		}
		if (resumeTime > 0L) {
			NetworkType state = app.getNetworkType();
			// Builds the key network`type`subtype`seconds. For example, a pause 95,400 ms after
			// resume records 95 seconds, because the integer division drops the remainder.
			app.getStatReporter().countKey("network`"+ state.getTypeLabel() + "`"	+ state.getSubtypeLabel() + "`"+ (System.currentTimeMillis() - resumeTime)/ 1000L);
			resumeTime = 0L;
		}
		// When the activity is finishing, teardown runs at this pause rather than waiting for
		// onDestroy.
		if (isFinishing()) {
			releaseResources();
		}
		CookieSyncManager.createInstance(this).stopSync();
		resumed = false;
	}

	private void releaseResources() {
		// Listeners are told the activity finished before it unregisters itself and clears its
		// views.
		messageCenter.broadcast(MessageType.MAIN_ACTIVITY_FINISHED, Integer.valueOf(3));
		app.onMainActivityFinished();
		mainReady = false;
		messageCenter.unregister(this);
		// Detaches every page view from the window root and from the container.
		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		root.removeAllViews();
		if(container != null){
			container.removeAllViews();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is not called, so getIntent keeps returning the original launch intent. The
		// new intent is processed directly instead.
		handleIntent(intent);
		app.getPreferences().edit()
				.putLong("pref_last_open_client",
						System.currentTimeMillis()).commit();
	}

	/**
	 * <li>处理来自Intent的数据</li>
	 */
	private void handleIntent(Intent intent) {
		if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=0){
			/**
			 * 如果Activity是从历史堆栈中启动的, 则不需要处理Intent
			 * */
			return;
		}
		// The "request" extra selects the action. Intents without it change nothing here.
		String request = intent.getStringExtra("request");
		if (request != null) {
			if ("request_gsf_detail".equals(request)) {
				// Opens a fixed game-detail page under the local web root. It goes through a
				// SWITCH_PAGE message, which comes back to onMessage and then switchPage, instead
				// of calling switchPage directly.
				String url = "file://" + app.getWebRootPath() + "/cdetaillink/sipgamedetail.html?gid=504484";
				String localUrl = app.getUrlResolver().resolve(url);
				PageMessage pageMsg = new PageMessage(PageId.PAGE_ID_GAME_DETAIL, localUrl);
				messageCenter.send(MessageType.SWITCH_PAGE, pageMsg, MessageCenter.MODE_UI);
				String gameid = "504484";
				BrivoViaClientApplication.getInstance().getStatReporter().countKeys(new String[] {"detail_game`ggkjdhk`", String.valueOf(gameid), "`"});

			} else if ("request_install_apk".equals(request)) {
				DownloadRecord data = intent.getParcelableExtra("downloadRecord");
				// The download record is passed on through the application's message sender, not
				// installed here.
				app.getMessageSender().send(20007, data);
			} else if ("request_jump_to_my_games_page".equals(request)) {
				// Sets the skip flag and resets the menu. It then returns to the main page, where
				// showPage(mainPage) pops every other page, before asking the main page to open
				// its all-games tab.
				fromMyGamesJump = true;
				if (slidingMenu != null) {
					slidingMenu.resetMenu();
				}
				if (currentPage != mainPage) {
					showPage(mainPage);
				}
				messageCenter.send(MessageType.JUMP_TO_MY_GAMES_ALL_GAMES_PAGE, null, MessageCenter.MODE_UI);
				statsReporter.countKey("btn_mygame`sjzm``");

			} else if ("request_jump_to_my_games_download_page".equals(request)) {
				fromMyGamesJump = true;
				if (slidingMenu != null) {
					slidingMenu.resetMenu();
				}
				if (currentPage != mainPage) {
					showPage(mainPage);
				}
				messageCenter.send(MessageType.JUMP_TO_MY_GAMES_DOWNLOAD_GAMES_PAGE, null,MessageCenter.MODE_UI);
			} else if ("request_jump_to_page".equals(request)) {
				if (slidingMenu != null) {
					slidingMenu.resetMenu();
				}
				if (currentPage != mainPage) {
					showPage(mainPage);
				}
				// page_id is an ordinal into PageId.values(), so 0 means the first declared
				// constant, and -1 means the extra is absent. If both show_in_main and url are
				// present, show_in_main wins. With neither, the message carries null data and the
				// SWITCH_PAGE case in onMessage ignores it.
				int pageId = intent.getIntExtra("page_id", -1);
				String pageType = intent.getStringExtra("page_type");
				String param = intent.getStringExtra("params");
				if (pageId >= 0) {
					PageId id = PageId.values()[pageId];
					Object pageMsg;
					if (intent.hasExtra("show_in_main")) {
						boolean showInMain = intent.getBooleanExtra("show_in_main", false);
						pageMsg = new PageMessage(id, showInMain);
					} else if (intent.hasExtra("url")) {
						String url = intent.getStringExtra("url");
						pageMsg = new PageMessage(id, url);
					} else {
						pageMsg = null;
					}
					messageCenter.send(MessageType.SWITCH_PAGE,pageMsg, MessageCenter.MODE_UI);
				} else if (pageType != null) {
					try {
						JSONObject json = param == null ? null: new JSONObject(param);
						AppHelper.dispatchPageSwitch(pageType, json, null);
					} catch (JSONException e) {
						Logger.error("handle intent open page error :" + param
								+ " , " + e);
					}
				}
			} else if ("notifictions_jump_to_page".equals(request)) {
				if (slidingMenu != null) {

					slidingMenu.resetMenu();
				}
				Integer notifyType = intent.getIntExtra("notifications_type", 0);
				String url = intent.getStringExtra("notifications_targert_location");
				// foreground is 1 when the UI is already built. It is 2 when the UI is not ready
				// but the last start-up was today, and 0 otherwise.
				int foreground = 0;
				if (mainReady) {
					foreground = 1;
				} else if (DateUtils.isToday(AppHelper.getLastStartUpTime())) {
					foreground = 2;
				}
				int notifyId = intent.getIntExtra("notifications_id", 0);
				int notification_alarm_type = intent.getIntExtra("notification_alarm_type", -1);
				long notification_target_type = intent.getLongExtra("notification_target_type", -1L);

				int notification_gameId_type = intent.getIntExtra("notification_gameId_type", -1);
				// An alarm type selects one of four click keys, and type 3 reports the game id
				// instead of the target type. Any other non-negative value counts nothing. Without
				// the extra, the default -1 counts a plain message click instead.
				if(-1 != notification_alarm_type){
					switch (notification_alarm_type) {
						case 0:
							statsReporter.countKey("noti_click`yd_lbfh`" + notification_target_type + "`" + foreground);
							break;
						case 1:
							statsReporter.countKey("noti_click`gz_kc`" + notification_target_type + "`" + foreground);
							break;
						case 2:
							statsReporter.countKey("noti_click`gz_lbfh`" + notification_target_type + "`" + foreground);
							break;
						case 3:
							statsReporter.countKey("noti_click`gz_azb`" + notification_gameId_type + "`" + foreground);
							break;
							}
				}else{
					statsReporter.countKey("msg_click`" + notifyId + "`" + notifyType + "`" + foreground);// 消息点击量
					Logger.debug("msg_click`" + notifyId + "`" + notifyType + "`" + foreground);
				}

				// Finds when this notification was pushed, checking the network-push table first
				// with prefix "1_" and then the normal table with prefix "0_". For example, a push
				// 120,000 ms ago gives "1_120". The entry is removed, so a second click on the
				// same id finds nothing.
				JSONObject jsonObj = JsonPrefs.readJson("notifications_push_network_ids");
				String key = "";
				if (jsonObj != null && jsonObj.length() > 0
						&& jsonObj.has("" + notifyId)) {
					try {
						key = "1_" + ((System.currentTimeMillis() - jsonObj.getLong("" + notifyId)) / 1000L);
						JsonPrefs.removeEntry("" + notifyId,"notifications_push_network_ids");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if ("".equals(key)) {
					JSONObject object = JsonPrefs.readJson("notifications_push_normal_ids");
					if (object != null && object.length() > 0
							&& object.has("" + notifyId)) {
						try {
							key = "0_" + ((System.currentTimeMillis() - object.getLong("" + notifyId)) / 1000L);
							JsonPrefs.removeEntry("" + notifyId,"notifications_push_normal_ids");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// The id-mapping entry is dropped whatever the notification type.
				JsonPrefs.removeEntry("" + notifyId,"notifications_msgid_mate_notifyid");
				switch (notifyType) {
					case 1:
						if (currentPage != mainPage) {
							showPage(mainPage);
						}

						// Stores the notification id and an upgrade flag in preferences, then
						// tells the main page to show type 1.
						SharedPreferences.Editor editor = app.getPreferences().edit();
						editor.putInt("pref_key_from_notifictions_id",notifyId).commit();
						editor.putBoolean("pref_key_from_notifictions_upgrade", true).commit();
						messageCenter.send(MessageType.NOTIFICATIONS_TO_SHOW_TYPE_1,Boolean.valueOf(true), MessageCenter.MODE_UI);
						break;
					case 2:
						if (currentPage != mainPage) {
							showPage(mainPage);
						}
						AppExecutor.runOnWorker(new MessageNotificationTask(this));
						messageCenter.send(MessageType.NOTIFICATIONS_TO_SHOW_TYPE_2,null, MessageCenter.MODE_UI);
						break;
					default:
						if (url != null && url.length() > 0) {
							if (url.startsWith("http://")) {
								AppExecutor.runOnWorker(new RemoteNotificationTask(this, url));
							} else {
								if (!url.startsWith("/"))
									url = "/" + url;
								String target = Analytics.getBaseUrl(this);
								url = target + url;
								String finalUrl = app.getUrlResolver().resolve(url);
								AppExecutor.runOnWorker(new LocalNotificationTask(this, notifyId, finalUrl, notification_alarm_type));
							}
						}
						break;
				}
			}
			// The request is removed after handling, so the same intent is not acted on again.
			intent.removeExtra("request");
		}
	}

	/**
	 * <li>切换页面</li>
	 */
	private void switchPage(PageId pageId, Object msgObject) {
		// Each switch builds a fresh page instance, and a few page types also record the visit.
		// The arguments below go to currentPage, which showPage has just set to the new page. A
		// PageId without a case here leaves the page on screen unchanged and passes the arguments
		// to it.
		switch (pageId) {
			case PAGE_ID_GAME_DETAIL:
				showPage(new GameDetailPage(this));
				break;
			case PAGE_ID_SPECIAL:
				showPage(new SpecialPage(this));
				app.recordPageVisit(SpecialPage.class.getName());
				break;
			case PAGE_ID_FORUM:
				showPage(new ForumPage(this));
				break;
			case PAGE_ID_SLIDE_SHOW:
				showPage(new SlideShowPage(this));
				break;
			case PAGE_ID_FAVORITE:
				showPage(new FavoritePage(this));
				break;
			case PAGE_ID_NETWORK_MONITOR:
				showPage(new NetworkMonitorPage(this));
				break;
			case PAGE_ID_FEEDBACK:
				showPage(new FeedbackPage(this));
				break;
			case PAGE_ID_ABOUT:
				showPage(new AboutPage(this));
				break;
			case PAGE_ID_CATEGORY_DETAIL:
				showPage(new CategoryDetailPage(this));
				app.recordPageVisit(CategoryDetailPage.class.getName());
				break;
			case PAGE_ID_SEARCH_VIEW:
				showPage(new SearchHomePage(this));
				app.recordPageVisit(SearchHomePage.class.getName());
				break;
			case PAGE_ID_MORE_PKGS:
				showPage(new MorePkgsPage(this));
				break;
			case PAGE_ID_GAME_CHANNEL:
				showPage(new GameChannelPage(this));
				break;
			case PAGE_ID_SETTINGS_PAGE:
				showPage(new SettingsPage(this));
				break;
			case PAGE_ID_MYGAME_STYLE_PAGE:
				showPage(new MyGameStylePage(this));
				break;
			case PAGE_ID_SEARCH_RESULT:
				showPage(new SearchResultPage(this));
				app.recordPageVisit(SearchResultPage.class.getName());
				break;
			case PAGE_ID_KEYWORDS_DETAIL:
				showPage(new KeywordsDetailPage(this));
				break;
			case PAGE_ID_SPECIAL_INNER:// 专区内部
				showPage(new SpecialInnerPage(this));
				break;
			case PAGE_ID_DATAPACKET:// 数据包
				showPage(new DataPacketPage(this));
				break;
			case PAGE_ID_SPECIAL_DOWNLOAD:// 专区下载
				showPage(new SpecialDownloadPage(this));
				break;
			case PAGE_ID_SPACE_MANAGER:
				showPage(new SpaceManagerPage(this));
				break;
			case PAGE_ID_WEB_DIALOG_PAGE:
				@SuppressWarnings("unchecked")
				HashMap<String, String> dialogparams = (HashMap<String, String>) msgObject;
				showPage(new WebDialogPage(this, dialogparams));
				break;
			case PAGE_ID_MY_GIFT :
				showPage(new MyGiftPage(this));//我的礼包
				break;
			case PAGE_ID_GAME_CALENDAR_PAGE :
				showPage(new GameCalendarPage(this));
				break;
			case PAGE_ID_MY_INSTERESTED_GAME:
				showPage(new MyInterestedGamePage(this));//我的兴趣游戏
				break;
			case PAGE_ID_RECOMMEND:
				showPage(new RecommendPage(this));
				break;
			case PAGE_ID_REMOTE:
				showPage(new RemotePage(this));
				break;
		}
		currentPage.setArguments(msgObject);
	}

	/**
	 * <li>展示指定页面</li>
	 */
	private void showPage(BasePage page) {
		// TYPE_NORMAL pages hide and replace the previous view. Any other type is stacked over it,
		// so the page below stays visible.
		PageType pageType = page.getPageType();

		if (currentPage != null) {
			if (pageType == PageType.TYPE_NORMAL) {
				currentPage.getRootView().setVisibility(View.GONE);
			}
			currentPage.onHide();
			currentPage.getRootView().clearFocus();
			// With option bit 1 set and a page of the same class on top, the new page replaces the
			// top entry instead of stacking. For example, opening a detail page over a detail page
			// keeps the stack depth unchanged.
			if ((page.getOptions() & 1) != 0
					&& page.getClass() == currentPage.getClass()) {
				pageStack.removeLast().onPop();
			}
		}

		// Showing the main page calls onPop on every other page and empties the stack. For
		// example, [main, detail, search] becomes [main].
		if (page == mainPage) {
			for (BasePage old : pageStack) {
				if (old != mainPage) {
					old.onPop();
				}
			}
			pageStack.clear();
		}

		currentPage = page;
		currentPage.getRootView().setVisibility(View.VISIBLE);
		pageStack.addLast(currentPage);

		// Normal pages keep the container at one child by removing index 0 before adding. A
		// dialog-type page is added on top without removing anything.
		if (container.getChildCount() > 0 && pageType == PageType.TYPE_NORMAL) {
			container.removeViewAt(0);
		}
		container.addView(currentPage.getRootView());
		currentPage.getRootView().requestFocus();
		updateMenuForPage(currentPage.getClass());
	}

	/**
	 * 弹出一个界面
	 */
	private void popPage(Object param) {
		// The last remaining page is never popped, so with one page this is a no-op. param reaches
		// the revealed page through onReturn.
		if (pageStack.size() > 1) {
			BasePage page = pageStack.removeLast();
			page.onPop();
			page.getRootView().clearFocus();
			page.getRootView().setVisibility(View.GONE);

			currentPage = pageStack.getLast();
			// A dialog page's view is the topmost child. For a normal page, showPage had removed
			// the page below from the container, so it is added back.
			if (page.getPageType() == PageType.TYPE_DIALOG) {
				container.removeViewAt(container.getChildCount() - 1);
			} else {
				container.removeViewAt(0);
				container.addView(currentPage.getRootView());
			}
			currentPage.getRootView().setVisibility(View.VISIBLE);
			currentPage.onReturn(param);
			currentPage.getRootView().requestFocus();
			updateMenuForPage(currentPage.getClass());

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. It goes first to the page's own handleBack, then pops a
		// non-main page, then closes an open menu, and only on a bare main page asks to exit.
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (currentPage != null && !currentPage.handleBack()) {// 如果页面没有自行处理,
																			// 则弹出当前页面
					if (currentPage != mainPage) {
						popPage(null);
					} else if (slidingMenu != null && slidingMenu.isMenuShowing()) {
						slidingMenu.hideMenu();// 关闭侧滑菜单
					} else {
						showExitDialog();
					}
				}
				result = true;// 按返回键
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// The menu key toggles the side menu only on the main page. The Boolean sent is
				// read by the TOGGLE_SLIDING_MENU case as its key-trigger flag.
				if (currentPage == mainPage && mainPage != null) {
					messageCenter.send(MessageType.TOGGLE_SLIDING_MENU,mainPage.isOnZoneHome(), MessageCenter.MODE_UI);
				}
				result = true;
				break;
			default:
				result = super.onKeyUp(keyCode, event);
				break;
		}
		return result;
	}

	/**
	 * <li>处理消息</li>
	 */
	@Override
	public void onMessage(Message msg) {
		switch (msg.type) {
			case SWITCH_PAGE:
				if (msg.data != null) {
					PageMessage pageMsg = (PageMessage) msg.data;

					PageId pid = null;
					try {
						// first must be a PageId. A Boolean false as second closes the side menu
						// for the switch, and second is also passed on as the new page's
						// arguments. A failed cast is swallowed, leaving pid null.
						pid = (PageId) pageMsg.first;
						if (pageMsg.second instanceof Boolean) {
							if (!((Boolean) pageMsg.second)) {
								slidingMenu.closeForPageSwitch();
							}
						}
					} catch (Exception e) {
					}

					switchPage(pid, pageMsg.second);
				}
				break;
			case SWITCH_INDEX:
				if (msg.data != null) {
					// second names the main page's tab and third is an Integer for it. The tab
					// switches only if it differs from the current one, and then the main page is
					// brought back.
					IndexSwitchMessage switchIndexMsg = (IndexSwitchMessage) msg.data;
					int currentIndex = mainPage.getCurrentIndex();
					if (mainPage.indexOf(String.valueOf(switchIndexMsg.second)) != currentIndex) {
						mainPage.switchTo(String.valueOf(switchIndexMsg.second),
								(Integer) switchIndexMsg.third);
					}
					if (currentPage != mainPage) {
						showPage(mainPage);
					}
				}
				break;
			case POP_PAGE:
				// A web dialog page receives the data as its result, and the page below gets null.
				// For any other page, the data goes to the revealed page's onReturn.
				if (currentPage instanceof WebDialogPage) {
					((WebDialogPage) currentPage).setResult(msg.data);
					popPage(null);
				} else {
					popPage(msg.data);
				}
				break;
			case LAUNCH_APP:
				String packageName = (String) msg.data;
				// A null launch intent means the package has no launcher entry, so a failure toast
				// is shown instead.
				Intent intent = getPackageManager().getLaunchIntentForPackage(
						packageName);
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(intent);
				} else {
					app.showToast("启动应用失败!");
				}
				break;
			case UNINSTALL_APP:
				uninstallPackage((String) msg.data);
				break;
			case MORE_PKGS:
				switchPage(PageId.PAGE_ID_MORE_PKGS, msg.data);
				break;
			case PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD:
				askDeleteDownload((DownloadRecord) msg.data);
				break;
			case SHOW_REPORT_DIALOG:
				showVersionInfo((JSONObject) msg.data);
				break;
			case PACKAGE_UNINSTALLED:
				if (pendingRecord != null) {
					InstalledGameInfo installedInfo = (InstalledGameInfo) msg.data;
					if (installedInfo.packageInfo.packageName
							.equals(pendingRecord.pkgName) && NativeUtil.fileExists(pendingRecord.targetPath)) {
						installApk(pendingRecord);
					}
					pendingRecord = null;
				}
				break;
			case USE_SYSTEM_INSTALLER_IN_ACTIVITY:
				// The bundle carries the record and the two signature flags under these keys.
				Bundle bundle = (Bundle) msg.data;
				DownloadRecord record = bundle
						.getParcelable("download_record");
				boolean checkSign = bundle
						.getBoolean("should_check_sign");
				boolean matchSign = bundle
						.getBoolean("is_sign_matched");
				checkAndInstall(record, checkSign, matchSign);
				break;
			case CHANGED_SLIDING_MENU_CAN_PAUSE:
				PageMessage pageMsg = (PageMessage) msg.data;
				boolean b = (Boolean) pageMsg.first;

				// first is the wanted enabled state and second is an only-if-closed flag. With the
				// flag set, disabling applies only while the menu is hidden, but enabling always
				// applies. For example, b=false with the menu showing changes nothing.
				if (((Boolean) pageMsg.second)) {
					if (!slidingMenu.isMenuShowing()) {
						slidingMenu.setMenuEnabled(b);
					}

					if (b) {
						slidingMenu.setMenuEnabled(b);
					}
				} else {
					slidingMenu.setMenuEnabled(b);
				}

				break;
			case TOGGLE_SLIDING_MENU:
				boolean isKeyEvent = (Boolean) msg.data;
				// A key-triggered toggle first forces the menu and sliding on, so the menu key
				// works even on tabs where the menu is disabled.
				if (isKeyEvent) {
					slidingMenu.setMenuEnabled(true);
					slidingMenu.setSlideEnabled(true);
					slidingMenu.setKeyTriggered(true);
				} else {
					slidingMenu.setKeyTriggered(false);
				}
				slidingMenu.toggle();
				if (slidingMenu.isOpened()) {// open state
					statsReporter.countKey("tab_more```");
				}
				break;
			case SLIDING_MENU_CHECK_UPGRADE_TIME:
				slidingMenu.checkUpgradeTime();
				break;
			case SLIDING_MENU_REBOUND:
				popPage(msg.data);
				break;
			case NATIVE_DEFAULT_ACTION_STATE:
				// Skipped when the user has handled the menu by hand, or once right after a
				// my-games jump. The data is JSON with a Boolean "enabled"; a missing key is only
				// logged.
				if (slidingMenu.isManuallyOperated()) {
					return;
				}
				if (fromMyGamesJump) {
					fromMyGamesJump = false;
					return;
				}
				JSONObject jsonObj = (JSONObject) msg.data;
				try {
					Boolean menuEnabled = jsonObj.getBoolean("enabled");
					slidingMenu.setMenuEnabled(menuEnabled);
					if (menuEnabled) {
						slidingMenu.setDefaultActionEnabled(true);
						slidingMenu.setDefaultActionShown(true);
					} else {
						slidingMenu.setMainPageSwitch(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case EXIT:
				showExitDialog();
				break;
			case MAIN_PAGE_SWITCH:
				Boolean isClick = (Boolean) msg.data;
				slidingMenu.setMainPageSwitch(isClick);
				break;
			case CHECK_SDCARD_SIZE:
				// The list of Long sizes is passed straight to the menu's storage view.
				List<Long> sdcardSize = (List<Long>) msg.data;
				slidingMenu.getStorageView().updateSize(sdcardSize);
				break;
			case SHOW_VERSION_INFO_MESSAGE_BOX:
				// An IndexSwitchMessage is used as a triple here: first is the warning text,
				// second the callback and third the game id.
				IndexSwitchMessage switchVersionMsg = (IndexSwitchMessage) msg.data;
				String gameId = (String) switchVersionMsg.third;
				String warning = (String) switchVersionMsg.first;
				ConfirmCallback callback = (ConfirmCallback) switchVersionMsg.second;
				showWarningDialog(gameId, warning, callback);
				break;
			case SHOW_UPGRADE_MESSAGE_BOX:
				try {
					// description, appUrl and force must all be present. A missing key throws
					// JSONException, which is logged, and no dialog appears.
					JSONObject upgradeJsonObj = (JSONObject) msg.data;
					if (upgradeJsonObj != null && upgradeJsonObj.length() > 0) {
						showUpgradeDialog(
								upgradeJsonObj.getString("description"),
								upgradeJsonObj.getString("appUrl"),
								upgradeJsonObj.getBoolean("force"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case RECOMMEND_PAGE_IS_CLOSE:
				recommendShown = true;
				break;
			case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK:
				DownloadChecker.check(this);
				break;
			case HAS_NEW_VERSION :
				if(slidingMenu != null){
					slidingMenu.checkUpgradeTime();
				}
				break;
			case URL_DIRECTION_DOWNLOAD_FROM_REMOTE :
				// Null data becomes an empty URL. The remote and local cases differ only in the
				// boolean passed to UrlDownloader.start.
				String remoteUrl = msg.data == null ? "" : msg.data.toString();
				UrlDownloader.start(this, remoteUrl, true);
				break;
			case URL_DIRECTION_DOWNLOAD_FROM_LOCAL :
				String localUrl = msg.data == null ? "" : msg.data.toString();
				UrlDownloader.start(this, localUrl, false);
				break;
			case OPEN_ASSISTANT_PAGE :
				// data: the game id; the assistant floats over the game in a task of its own and stays off once the user closed it (its dialog).
				if (app.getPreferences().getBoolean("pref_assistant_enabled", true)) {
					startActivity(new Intent(this, AssistantActivity.class).putExtra("gameId", String.valueOf(msg.data))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				break;
		}
	}

	/**
	 * <li>卸载应用</li>
	 */
	private void uninstallPackage(String packageName) {
		// Asks the system uninstaller through ACTION_DELETE with a package: URI built from the
		// name.
		Uri packageURI = Uri.fromParts("package", packageName, null);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);
	}

	/**
	 * <li>检查签名并安装</li>
	 */
	private void checkAndInstall(DownloadRecord record,
			boolean checkSign, boolean matchSign) {
		// Nothing happens if the downloaded file is missing. If the package is already installed,
		// the signature check runs on a worker thread behind a loading dialog; otherwise the APK
		// is installed directly.
		InstalledGameInfo installedGame = app.getInstalledGameManager().findByPackageName(record.pkgName);
		if (NativeUtil.fileExists(record.targetPath)) {
			if (installedGame != null) {
				// show loading dialog
				showLoading("正在检查安装包,请稍候...", false);
				AppExecutor.runOnWorker(new SignCheckTask(this, matchSign, checkSign, installedGame, record));
			} else {
				installApk(record);
			}
		}
	}

	/**
	 * <li>安装应用</li>
	 */
	private void installApk(DownloadRecord record) {
		// Hands the file to the system package installer by its package-archive MIME type.
		// FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
		Uri packageUri = Uri.parse("file://" + record.targetPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(packageUri,"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * <li>控件点击响应处理</li>
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.reportButton01:
				// Cancel clears the selection before the callback runs, so a reopened dialog
				// starts empty.
				reportDialog.resetSelection();
				((ReportCallback) reportDialog.getReportCallback()).onCancel();
				break;
			case R.id.reportButton02:
				NetworkType networkType = app.getNetworkType();
				// The network is checked before the selection. With no network, a toast is shown
				// and the callback is never called.
				if (networkType == NetworkType.UNAVAILABLE) {
					app.showToast("网络已断开,反馈提交失败");
					return;
				}
				reportContent = reportDialog.getSelectedContent();
				if ("".equals(reportContent)) {

					app.showToast("请选择举报内容!");
				} else {
					((ReportCallback) reportDialog.getReportCallback()).onSubmit();
				}
				break;
		}
	}
	/**
	 * <li>显示更新的对话框</li>
	 */
	private void showUpgradeDialog(String description, final String appUrl,
			boolean isForce) {
		// Both variants are cancelable with their own cancel listener. In the forced variant the
		// left button exits, and its callback gets the current version name and the URL.
		final String version = AppVersionHelper.getVersionName(this);
		if (upgradeDialog == null) {
			upgradeDialog = new ConfirmDialog(this);
		}
		upgradeDialog.setTitleText("版本更新");
		upgradeDialog.setRightButtonText("更新");
		if (isForce) {
			upgradeDialog.setLeftButtonText("退出");
			upgradeDialog.setDialogType("UPGRADE_FORCE");
			upgradeDialog.setCallback(new ForceUpgradeCallback(this,version, appUrl));
			upgradeDialog.setCancelable(true);
			upgradeDialog.setOnCancelListener(new ForceUpgradeCancelListener(this));
			app.getStatReporter().countKey("btn_upgradedialog`qzgx``");
		} else {
			upgradeDialog.setLeftButtonText("取消");
			upgradeDialog.setDialogType("UPGRADE");
			upgradeDialog.setCallback(new UpgradeCallback(this,version, appUrl));
			upgradeDialog.setCancelable(true);
			upgradeDialog.setOnCancelListener(new UpgradeCancelListener(this, version));
			app.getStatReporter().countKey("btn_upgradedialog`zcgx``");
		}
		upgradeDialog.setContent(description);
		upgradeDialog.display(true,false);
	}
	/**
	 * <li>版本更新提示盒子</li>
	 */
	private void showWarningDialog(final String gameId,
			final String description, final ConfirmCallback callback) {
		if (upgradeDialog == null) {
			upgradeDialog = new ConfirmDialog(this);
		}
		upgradeDialog.setTitleText("温馨提示");
		upgradeDialog.setLeftButtonText("仍然下载");
		upgradeDialog.setRightButtonText("暂不下载");
		upgradeDialog.setCancelable(true);
		upgradeDialog.setCallback(callback);
		upgradeDialog.setOnCancelListener(new WarningCancelListener(this,gameId));
		upgradeDialog.setContent(description);
		upgradeDialog.display(true,false);
		BrivoViaClientApplication.getInstance().getStatReporter().countKeys(
				new String[] { "btn_downwarningbox`a`", gameId, "`" });
	}

	/**
	 * <li>提示是否删除下载任务</li>
	 */
	private void askDeleteDownload(final DownloadRecord record) {
		if (record != null) {
			if (upgradeDialog == null) {
				upgradeDialog = new ConfirmDialog(this);
			}
			upgradeDialog.setTitleText("温馨提示");
			upgradeDialog.setLeftButtonText("取消");
			upgradeDialog.setRightButtonText("确认");
			// A record with status 3 gets a plain message. Any other status gets two lines, where
			// the second line starts at the first line's length, newline included, and is shown in
			// light_gray6.
			if (record.status == 3) {
				upgradeDialog.setContent("删除安装包后无法恢复, 确认删除?");
			} else {
				String s = "确认删除该游戏下载任务?\n";
				int start = s.length();
				s = s + "同时会删除源文件.";
				upgradeDialog.setStyledContent(s, start,
						app.getResources().getColor(R.color.light_gray6));
			}
			upgradeDialog.setDialogType("ASK_DELETE_DOWNLOAD_RECORD");
			upgradeDialog.setCallback(new DeleteRecordCallback(this, record));
			upgradeDialog.display(true,false);
		}
	}

	/**
	 * <li>显示签名冲突提示</li>
	 */
	private void showSignConflictDialog(ConfirmCallback r) {
		if (upgradeDialog == null) {
			upgradeDialog = new ConfirmDialog(this);
		}
		upgradeDialog.setTitleText("版本升级");
		upgradeDialog.setLeftButtonText("取消");
		upgradeDialog.setRightButtonText("确定");
		upgradeDialog.setContent("当前安装包与现有安装包签名冲突,请卸载现有安装包后再安装.");
		upgradeDialog.setDialogType("REMOVEAPP");
		upgradeDialog.setCallback(r);
		upgradeDialog.display(true,false);
	}
	private void showExitDialog() {
		if (upgradeDialog == null) {
			upgradeDialog = new ConfirmDialog(this);
		}
		upgradeDialog.setTitleText("退出");
		upgradeDialog.setLeftButtonText("取消");
		upgradeDialog.setRightButtonText("确定");
		upgradeDialog.setDialogType("EXIT");
		// With downloads in use, a checkbox tagged DOWNLOADING is added and display gets true as
		// its second argument. The checkbox is left to the callback for downloads.
		if (DownloadLauncher.hasDownloadsInUse()) {
			upgradeDialog.setContent("您还有未完成的下载任务,确定退出?");
			upgradeDialog.setCheckboxText("退出后继续未完成项下载");
			upgradeDialog.setCheckboxVisible(true);
			upgradeDialog.setCheckboxTag("DOWNLOADING");
			upgradeDialog.setCallback(new ExitWithDownloadsCallback(this));
			upgradeDialog.display(true,true);
		} else {
			upgradeDialog.setContent("确定退出爱玩？");
			upgradeDialog.setCallback(new ExitCallback(this));
			upgradeDialog.display(true,false);
		}
	}

	/**
	 * <li>显示LOADING</li>
	 */
	private void showLoading(String message, boolean cancelable) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		progressDialog.setLoadingText(message);
		try {
			// show can throw, for example when the window is gone; the error is printed and
			// nothing is shown.
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <li>隐藏LOADING</li>
	 */
	final void hideLoading() {
		// Dismissing is skipped while the activity is finishing.
		if (progressDialog != null && !isFinishing()) {
			progressDialog.dismissLoading();
		}
	}

	/**
	 * <li>启动升级服务</li>
	 */
	final void startUpgradeService(String appUrl) {
		// The upgrade package is downloaded by UpgradeService in the background, not in this
		// activity.
		Intent service = new Intent(this, UpgradeService.class);
		service.putExtra("appUrl", appUrl);
		startService(service);
		app.showToast("启动后台下载...");
	}

	/**
	 * <li>提示下载更新包</li>
	 * 
	 * @param url
	 *            下载地址
	 */
	final void downloadUpdate(String url) {
		// A null URL only shows an error toast. Otherwise a non-cancelable progress dialog stays
		// up while UpdateDownloadTask runs.
		if (updateProgressDialog == null) {
			updateProgressDialog = new UpdateProgressDialog(this);
		}
		if (url == null) {
			app.showToast("更新地址出错.");
		} else {
			updateProgressDialog.setCancelable(false);
			updateProgressDialog.show();
			new UpdateDownloadTask(this, updateProgressDialog).execute(url);
		}
	}

	/**
	 * <li>显示版本信息</li>
	 */
	private void showVersionInfo(JSONObject data) {
		// Reached from SHOW_REPORT_DIALOG. It expects data.jsonObj with gameid, gamename and
		// gameversion; any missing key is printed and no dialog opens.
		if (data != null) {
			try {
				JSONObject jsonObj = data.getJSONObject("jsonObj");
				String gameId = jsonObj.getString("gameid");
				String gameName = jsonObj.getString("gamename");
				String gameVersion = jsonObj.getString("gameversion");
				showReportDialog(gameId, gameName, gameVersion);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * <li>显示举报对话框</li>
	 */
	private void showReportDialog(final String gameId,final String gameName,
			final String gameVersion) {
		if (reportDialog == null) {
			reportDialog = new ReportDialog(this, this);
		}
		// The dialog is reused, but each call installs a new callback for this game, so onClick
		// always reports for the game last shown.
		reportDialog.setReportCallback(new ReportSubmitCallback(this,gameId, gameName, gameVersion));
		reportDialog.show();
	}

	/**
	 * <li>提交举报问题</li>
	 */
	final boolean submitReport(String type, String info, String gameId,
			String gameVersion) {
		// Returns true only when the response has status "000000". A null response, a missing
		// status or any exception returns false.
		try {
			JSONObject jsonObject = ApiUrls.submitReport(
					this, type, info, gameId, gameVersion);
			if (jsonObject != null) {
				String status = jsonObject.getString("status");
				// 000000 为成功
				if ("000000"
						.equals(status)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Despite its name, this shows the text in the loading dialog, not an Android Toast.
	 */
	public void showToast(String text) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		progressDialog.setLoadingText(text);
		try {
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The menu's enabled state is written only when it differs from the wanted value.
	 */
	private void updateMenuForPage(Class pageClass) {
		if (slidingMenu != null && slidingMenu.getMenu() != null) {
			boolean showMenu = shouldShowMenu(pageClass);

			if (slidingMenu.isMenuEnabled() != showMenu) {
				slidingMenu.setMenuEnabled(showMenu);
			}
		}
	}

	/**
	 * <li>判断菜单是否需要显示</li>
	 */
	private boolean shouldShowMenu(Class pageClass) {
		// Any page other than the main page gets no menu. On the main page the my-games tab wins;
		// zone, featured and default-featured tabs get the menu; zone home, events and any other
		// state get none. The cast relies on callers passing currentPage's own class.
		boolean showMenu = false;
		if (pageClass.getName().equals(MainPage.class.getName())) {
			MainPage mp = (MainPage) currentPage;
			if (mp.isOnMyGamesTab()) {
				showMenu = false;
			} else {
				if (mp.isOnZoneTab()) {
					showMenu = true;
				} else if (mp.isOnFeaturedTab()) {
					showMenu = true;
				}  else if (mp.isOnDefaultFeaturedTab()) {
					showMenu = true;
				} else if (mp.isOnZoneHome()) {
					showMenu = false;
				} else if (mp.isOnEventsTab()) {
					showMenu = false;
				}
			}
		}
		return showMenu;
	}

	final void restartApp() {
		// RestartTask runs on a new thread while this activity finishes right away.
		new Thread(new RestartTask(this)).start();
		finish();
	}

	public BasePage getCurrentPage() {
		return currentPage;
	}
}
