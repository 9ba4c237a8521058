/*
 * Drives a game detail screen: a web view shows the page, while a bookmark box, a share button and
 * a download button are kept in step with the game's download and install state. The constructor
 * wires the views and reads the notification and alarm origin from preferences, and onLoad
 * subscribes to web view, download and package messages before loading the URL. When the web view
 * posts its game JSON, loadGameInfo sets playType and downloadRecord. Later events mutate that
 * record in place and call refreshView, which turns status codes into a label and icon on the
 * progress bar. onClick reads that label back to decide what the button does.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import cn.brivovia.gamemanager.api.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.datawrapper.DownloadEventData;
import cn.brivovia.gamemanager.system.monitor.FollowManager;
import cn.brivovia.gamemanager.system.pojo.CacheEntry;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.system.packagestate.GamePackageStateHelper;
import cn.brivovia.gamemanager.system.database.DataManager;
import cn.brivovia.gamemanager.system.ui.TextProcessBar;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gameqq.R;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, touch and checked-change listener, so the handlers below tell views apart
 * by id or by the view passed in.
 */
public class GameDetailPage extends BaseWebViewPage implements View.OnClickListener ,View.OnTouchListener,CompoundButton.OnCheckedChangeListener{
	private ImageButton shareButton;
	private CheckBox bookmarkCheckBox;
	private Button  downloadButton;
	private TextProcessBar downloadProgressBar;
	private TextProcessBar secondaryProgressBar;
	/**
	 * Record of the game on screen, built only when playType is 1; incoming events are matched
	 * against it by isSameTask and then mutated in place.
	 */
	private DownloadRecord downloadRecord;
	/**
	 * Chooses how refreshView derives the label: false asks GamePackageStateHelper for the
	 * installed state, true switches on the record's status codes. It is set when a stored or new
	 * task exists and cleared by PACKAGE_INSTALLED.
	 */
	private boolean hasDownloadTask = false;
	/**
	 * Set by getPlayType from the game JSON; refreshView treats 1 as downloadable, 0 as not yet
	 * open, and any other value as the enter-game case, while onClick acts only on 1 and 2.
	 */
	private int playType;
	/**
	 * The "gameInfo" object inside pageData; pageData is the whole JSON from the web view and also
	 * serves as the fallback source of stat info.
	 */
	private JSONObject gameInfo;
	private JSONObject pageData;
	/**
	 * -1 means no alarm origin; pause, resume, open and install tracking skip both -1 and 3, while
	 * enter-game tracking and the download label skip only -1.
	 */
	private int alarmType = -1;
	/**从通知栏进入游戏详情页的处理标记**/
	private Boolean fromNotificationDetail = false;//游戏详情
	private Boolean fromNotificationSpecial = false;//游戏专题页
	private int notificationId = 0 ;//消息Id
	private Resources resources;
	/**
	 * Percent shown on the button while the record's status is 6, in place of the byte percentage.
	 */
	private int extractProgress = 0;
	
	public GameDetailPage(Context context){
		super(context,R.layout.main_details_page);
		resources = context.getResources();
		// The web view client gets this page so that its callbacks can reach it.
		this.webView.setWebViewClient(new GameDetailWebViewClient(this));
		this.bookmarkCheckBox = (CheckBox)this.findView(R.id.cbBookmark);
		this.bookmarkCheckBox.setOnCheckedChangeListener(this);
		this.shareButton = (ImageButton)this.findView(R.id.btnShare);
		this.shareButton.setOnClickListener(this);
		this.downloadButton = (Button)this.findView(R.id.btnDownload);
		this.downloadButton.setOnClickListener(this);
		this.downloadProgressBar = (TextProcessBar)this.findView(R.id.pbDownloadProgress);
		this.secondaryProgressBar = (TextProcessBar)this.findView(R.id.pbDownloadProgress3);
		// onTouch forwards events to the progress bar and returns false, so the click still
		// reaches onClick.
		this.downloadButton.setOnTouchListener(this);
		
		// These origin flags are read once per page instance; a preference changed later does not
		// affect an open page.
		alarmType = hostContext.getPreferences().getInt("pref_key_from_notifictions_alarm_type_detail", -1);
		fromNotificationDetail = hostContext.getPreferences().getBoolean("pref_key_from_notifictions_detail" , false);
		fromNotificationSpecial = hostContext.getPreferences().getBoolean("pref_key_from_notifictions_special" , false);
		notificationId = hostContext.getPreferences().getInt("pref_key_from_notifictions_id" , 0);
		
	}
	
	@Override
	public void onLoad(Object data){
	    // Each registered type needs a case in onMessage or it falls through to super.onMessage;
	    // the slide show event has no case here and goes there.
	    messageCenter.register(MessageType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, this);
	    messageCenter.register(MessageType.WEBVIEW_EVENT_SHOW_SLIDE_SHOW, this);
	    messageCenter.register(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
	    messageCenter.register(MessageType.DOWNLOAD_EVENT_PREPARE, this);
	    messageCenter.register(MessageType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, this);
	    messageCenter.register(MessageType.DOWNLOAD_EVENT_PAUSE, this);
	    messageCenter.register(MessageType.DOWNLOAD_EVENT_RESUME, this);
	    messageCenter.register(MessageType.DOWNLOAD_EVENT_CANCEL, this);
	    messageCenter.register(MessageType.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
	    messageCenter.register(MessageType.DOWNLOAD_EVENT_COMPLETE, this);
	    messageCenter.register(MessageType.DOWNLOAD_EVENT_ERROR, this);
	    messageCenter.register(MessageType.PACKAGE_INSTALLED, this);
	    messageCenter.register(MessageType.PACKAGE_START_SILENT_INSTALL, this);
	    messageCenter.register(MessageType.PACKAGE_START_EXTRACTING_DATA_PACKAGE, this);
	    messageCenter.register(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, this);
	    messageCenter.register(MessageType.PACKAGE_EXTRACTING_DATA_PACKAGE, this);
	    messageCenter.register(MessageType.DOWNLOAD_EVENT_RETRY, this);
		messageCenter.register(MessageType.DOWNLOAD_EVENT_PENDING, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_QUEUE, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_STOP, this);
		// data is cast to the URL string; with null the page only subscribes and loads nothing.
		if(data != null){
			webView.load((String)data);
		}
	}

	@Override
	public void onDetach(){
	  // Unregistering first keeps late events from calling refreshView on released bars or a
	  // destroyed web view.
	  messageCenter.unregister(this);
	  this.downloadProgressBar.release();
	  this.secondaryProgressBar.release();
	  // The web view is detached from its parent before destroy().
	  if(this.webView.getParent() != null){
		  ((ViewGroup)this.webView.getParent()).removeView(this.webView);
	  }
	  this.webView.destroy();
	  hostContext.onPageDestroyed();
	}

	@Override
	public boolean handleBack(){
		// Returning false leaves back handling to the caller.
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		this.downloadProgressBar.handleTouch(event);
		return false;
	}

	@Override
	public void onClick(View v) {
		// fromPage is filled from preferences on the first click that finds it empty and then kept
		// for later clicks and stats.
		if(fromPage == null || "".equals(fromPage)){
			//从偏好设置里取来源页面
			fromPage = hostContext.getPreferences().getString("open_game_detail_page_from_which_page", "");
		}
		switch (v.getId()) {
		   case R.id.btnShare:
               try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                    String gameName = "";
                    String shareUrl = "";
                    int gameId = 0;
                    // A download record exists only for playType 1; otherwise name, URL and id
                    // come from gameInfo.base, and a missing key throws JSONException, which the
                    // catch below absorbs.
                    if(downloadRecord != null){
						gameName = downloadRecord.gameName;
		                shareUrl = downloadRecord.downloadUrl;
		                gameId = downloadRecord.gameId;
                    }else{
                    	JSONObject base = this.gameInfo.getJSONObject("base");
                		gameName = base.getString("gameName");
                		shareUrl = base.getString("serverUrl");
                		gameId = base.getInt("gameId");
                    }
                    
                    
                    PackageManager packageManager = context.getPackageManager();
                    // Each resolved activity writes onto the same intent, so when both an
                    // MMS-named handler and another handler resolve, sms_body and EXTRA_TEXT both
                    // end up holding the same message.
                    List<ResolveInfo> shareActivities = packageManager.queryIntentActivities(sharingIntent, 0);
                    if (!shareActivities.isEmpty()) {
                        for (ResolveInfo currentPicked : shareActivities) {
                            String action = "点击";
                            // The verb in the shared text is the download wording for playType 1
                            // and the click wording otherwise.
                            if(this.playType == 1){//可下载
                            	action = "下载";
                            }
                        	if (currentPicked.activityInfo.packageName.toLowerCase().contains("mms") 
                                        || currentPicked.activityInfo.name.toLowerCase().contains("mms")) {
                                sharingIntent.putExtra( "sms_body", "我在爱玩发现了一款好玩的游戏-"
                                        + gameName + "，一起来玩吧！快来"+action+"哦："
                                        + shareUrl);
                            } else {
                                sharingIntent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        "我在爱玩发现了一款好玩的游戏-"
                                        + gameName + "，一起来玩吧！快来"+action+"哦："
                                        + shareUrl);
                            }
                        }
                    }
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity launch from a Context that is not
                    // an Activity.
                    sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sharingIntent);
    				// Stat keys are backtick-separated fields: button name, page tag, game id and
    				// a trailing empty field.
    				statistics.countKey("btn_share`xqy_xq`" +gameId+"`");
        		}catch (Exception e) {
                    e.printStackTrace();
                }
               break;
		   case R.id.btnDownload:
			    // All three start empty; an empty label makes buildStatInfo fall back to
			    // pageData's statInfo.
			    String action,page,label;
			    action = page = label = "";
				Button btn = (Button) v;
				try{
					if(this.playType == 1){//可下载
						// The branch is chosen from the label that refreshView last wrote on the
						// bar, so the label strings here and in refreshView must stay identical.
						String status = this.downloadProgressBar.getText();
						if("暂停".equals(status)){
							//处理下载的逻辑
							DownloadLauncher.pauseDownload(downloadRecord.gameId,downloadRecord.pkgName, true);
		            		//关注跟踪
		            		if(-1 != alarmType && 3 != alarmType){
		            			FollowManager.getInstance().trackPause(alarmType,downloadRecord.gameId);
		            		}
						}else if("继续".equals(status) || "重试".equals(status)){
							//处理下载的逻辑
							DownloadLauncher.resumeDownload(downloadRecord.gameId,downloadRecord.pkgName);
		            		//关注跟踪
		            		if(-1 != alarmType && 3 != alarmType){
		            			FollowManager.getInstance().trackResume(alarmType,downloadRecord.gameId);
		            		}
		            		
						}else if("下载".equals(status) || "更新".equals(status)){
							action = "btn_down";
							page = String.valueOf(downloadRecord.gameId);
							String key = "";
							// Label precedence for a fresh download: special-topic notification,
							// then detail notification, then alarm origin, then fromPage, which
							// the search pages override. Example: from a detail notification with
							// notificationId 42 and gameId 7, this gives action btn_down, label
							// xqy_xx, page "7" and key "42".
							if("下载".equals(status)){
								if(fromNotificationSpecial){
									label = "xqy_zt_xx";
									key = String.valueOf(notificationId);
								}else if(fromNotificationDetail){
									label = "xqy_xx";
									key = String.valueOf(notificationId);
								}else if(-1 != alarmType ){
									label = FollowManager.getInstance().getStatPage(alarmType);
								}else{
									String fromWhichPage = hostContext.getPreferences().getString("pref_key_from_which_page", "");
									label = fromPage;
						        	//判断是不是搜索结果页面和搜索首页
						        	if(SearchResultPage.class.getName().equals(fromWhichPage)
						        			|| SearchHomePage.class.getName().equals(fromWhichPage)){
						        		label = "xqy_ss";
						        		key = hostContext.getPreferences().getString("pref_key_search_word_value", "");//搜索关键字
						        	}
								}
							}else{
								action = "btn_upgrade";
								label = fromPage;
							}
							JSONObject statInfo = buildStatInfo(action,label,page,key);
							//开始下载逻辑
							this.startDownload(this.gameInfo, statInfo);
						}else if("打开".equals(status)){
							BrivoViaClientJSBridge.startupApp(hostContext,downloadRecord.pkgName);
							// Local time as 14 digits; for example 2:05:09 pm on the 3rd of March
							// of a year Y formats as Y followed by 0303140509.
							Calendar cal = Calendar.getInstance();
	                		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss"); 
	                		String timestamp = df.format(cal.getTime());
	                		// Stat precedence after launching: follow tracking for alarm origins,
	                		// then a counted key with fromPage, then a stat appended via pageData.
	                		if(-1 != alarmType && 3 != alarmType){
	                			FollowManager.getInstance().trackOpen(alarmType,downloadRecord.gameId);
	                		}else if(fromPage != null && ! "".equals(fromPage)){
	                			statistics.countKey("btn_open`"+fromPage+"`"+downloadRecord.gameId+"`"+timestamp);
	                		}else{
	                			IoUtils.addStat(pageData, "btn_open", null, null, timestamp);
	                		}
						}else if("安装".equals(status)){
							// Install only proceeds if the store still has the apk record; with
							// none, the click does nothing.
							DownloadRecord storedRecord = dataManager.getApkDownloadRecord(downloadRecord.gameId,downloadRecord.pkgName);
							if(storedRecord != null){
								//请求安装已下载的包
								hostContext.getMessageSender().send(20007, storedRecord);
								//关注跟踪
								if(-1 != alarmType && 3 != alarmType){
									FollowManager.getInstance().trackInstall(alarmType,downloadRecord.gameId);
								}else if(fromPage != null && ! "".equals(fromPage)){
	            					statistics.countKey("btn_install`"+fromPage+"`"+downloadRecord.gameId+"`");
	            				}else{
	            					IoUtils.addStat(pageData, "btn_install", null, null, null);
	            				}
							}
						}
						
					}else if(this.playType == 2){//可打开
						JSONObject base = this.gameInfo.getJSONObject("base");
						int itemId = base.getInt("gameId");
						AppHelper.openInBrowser(base.getString("serverUrl"));
						//进入游戏关注跟踪
						if(-1 != alarmType ){
							FollowManager.getInstance().trackEnterGame(alarmType,itemId);
						}else{
							statistics.countKey("btn_entergame`"+fromPage+"`"+itemId+"`");
						}
					}
                	
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
		}
	}
	
	private void startDownload(JSONObject gameInfo, JSONObject statInfo){
		// The download starts on a worker thread, off the click handler.
		AppExecutor.runOnWorker(new DownloadStartTask(this, gameInfo, statInfo));
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isPressed limits this to user taps: refreshView calls setChecked, and those calls must
		// not add or remove favorites.
		if(buttonView.isEnabled() && buttonView.isPressed()){
			// The web view's original URL is stored as the favorite's source.
			String source = webView.getOriginalUrl();
			if (isChecked) {
				// Adding runs on a worker thread, since addFavorite may copy an icon file; removal
				// runs on the calling thread.
				AppExecutor.runOnWorker(new FavoriteAddTask(this, source));
			} else {
				// 取消收藏
				this.removeFavorite();
			}
		}
	}
	
	/**
	 * Origin page tag used in stat keys; see onClick for how it is filled.
	 */
	private String fromPage;
	/**
	 * A non-empty label builds a fresh action object; an empty one reuses pageData.statInfo, or
	 * whatever IoUtils.optJSONObject returns when that key is absent.
	 */
	private JSONObject buildStatInfo(String action, String label, String page, String key){
		if(! "".equals(label)){
			return AppHelper.buildActionObject(action, label, page, key);
		}else{
			return IoUtils.optJSONObject(pageData, "statInfo");
		}
	}
	
	/**
	 * As a field initializer this runs after the superclass constructor and before this class's
	 * constructor body.
	 */
	private DataManager dataManager =  hostContext.getDataManager();
	private void removeFavorite(){
		// -1 stays when neither the record nor the JSON yields an id; the delete is then skipped,
		// but the toast and FAVORITE_REMOVE, carrying -1, are still sent.
		int gameId = -1;
		if(this.downloadRecord != null){
			gameId = this.downloadRecord.gameId;
		}else{
			try{
				JSONObject base = this.gameInfo.getJSONObject("base");
				gameId = base.getInt("gameId");
			} catch (JSONException e) {
			}
		}
		if(gameId != -1){
			this.dataManager.deleteCacheEntry(gameId);
		}
		hostContext.showToast("取消成功!");
		// MODE_UI delivers the removal notice for handling on the UI side.
		messageCenter.send(MessageType.FAVORITE_REMOVE, gameId, MessageCenter.MODE_UI);
	}
	
	/**
	 * Only base.gameName and base.gameId are required. Missing pkg/apk fields become null or 0.
	 */
	final void addFavorite(String source) {
		try{
			JSONObject base = this.gameInfo.getJSONObject("base");
			// pkg and apk are optional; each value taken from them defaults to null or 0 when
			// absent.
			JSONObject pkg = this.gameInfo.has("pkg") ? this.gameInfo.getJSONObject("pkg") : null;
			JSONObject apk = pkg != null && pkg.has("apk") ? pkg.getJSONObject("apk") : null;
			String gameName = base.getString("gameName");
			int gameId = base.getInt("gameId");
			String versionName = apk != null && apk.has("versionName") ? apk.getString("versionName") : null;
			int versionCode = apk != null && apk.has("versionCode") ? apk.getInt("versionCode") : 0;
			String downloadUrl = apk != null && apk.has("downloadUrl") ? apk.getString("downloadUrl") : null;
			
			String iconUrl = base != null && base.has("gameIcon") ? base.getString("gameIcon") : null;
			long fileSize =  apk != null && apk.has("fileSize") ? apk.getLong("fileSize") : 0;
			String category = base != null && base.has("category") ? base.getString("category") : null;
			String localIconName = "";
			String local_icon_dir = AppHelper.getWebImagesDir(context).getAbsolutePath();
			String gameIconPath = iconUrl == null ? "" : URI.create(iconUrl).getPath();
			// An empty path gives -1, so no copy is tried and localIconName stays "".
			int iconFileNameIndex = gameIconPath.lastIndexOf('/');
			//只有得到图片名之后才去检查本地是否已有图片
			if(iconFileNameIndex >= 0){
				String iconFileName = gameIconPath.substring(iconFileNameIndex);
				String iconFullPath = local_icon_dir + iconFileName;
				
				if(NativeUtil.fileExists(iconFullPath)){//如果图片存在网页加载缓存目录里
					// local_icon_dir is reused to hold the destination file in the favorites
					// directory; that path becomes localIconName.
					local_icon_dir = AppHelper.getFavImagesDir(context) + iconFileName;
					IoUtils.copyFile(iconFullPath, local_icon_dir);
					localIconName = local_icon_dir;
				}else{
					String altIconFileName = "";
					// Second lookup under an altered name. "/abc.png" (no '_') becomes
					// "/abc_.png", and "/abc_.png" becomes "/abc.png". If neither file exists,
					// localIconName stays "".
					if(iconFileName.indexOf('_') == -1){
						// replace swaps every dot, so /a.b.png becomes /a_.b_.png; likewise every
						// underscore is dropped in the other branch.
						altIconFileName = iconFileName.replace(".", "_.");
					}else{
						altIconFileName = iconFileName.replace("_", "");
					}
					iconFullPath = local_icon_dir + altIconFileName;
					if(NativeUtil.fileExists(iconFullPath)){//换名后的图片在网页加载缓存目录里
						local_icon_dir = AppHelper.getFavImagesDir(context) + altIconFileName;
						IoUtils.copyFile(iconFullPath, local_icon_dir);
						localIconName = local_icon_dir;
					}
				}
			}
			// Saves the entry, then shows a toast, broadcasts FAVORITE_ADD on the UI mode and
			// counts the collect stat, in that order.
			CacheEntry cacheEntry = new CacheEntry(gameId, gameName, versionName, versionCode, source, downloadUrl, iconUrl, localIconName, fileSize, 0,category );
			this.dataManager.saveCacheEntry(cacheEntry);
			hostContext.showToast("收藏成功!");
			messageCenter.send(MessageType.FAVORITE_ADD, cacheEntry, MessageCenter.MODE_UI);
			statistics.countKey("btn_collect`xqy_xq`"+gameId+"`");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}
	

	@Override
	public void onMessage(Message msg) {
	    Logger.debug("GameDetailPage>>>onReceiveMessage>>"+msg.type);
		switch(msg.type){
			case WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT:
				// Only download objects posted by this page's own web view are taken.
				if(msg.sender ==this.webView){
					this.loadGameInfo(msg);
					Logger.debug("GameDetailPage>>>>>" +msg.data.toString() );
				}
				break;
			case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK:
				DownloadRecord task = (DownloadRecord) msg.data;
				// Only download type 0 counts. The record is re-read and merged from the store,
				// then the event's status pair is laid over it.
				if(this.isSameTask(task) && task.downloadType == 0){
					this.hasDownloadTask = true;
					this.downloadRecord = this.mergeDownloadRecords(task.gameId, task.pkgName);
					if (this.downloadRecord != null) {
						this.downloadRecord.status = task.status;
						this.downloadRecord.secondaryStatus = task.secondaryStatus;
						this.refreshView();
					}
				}
				break;
			case DOWNLOAD_EVENT_COMPLETE:
				DownloadRecord completeTask = (DownloadRecord)msg.data;
				if(this.isSameTask(completeTask)){
					// Completion sets status 3, which refreshView shows as install, and copies the
					// final byte counts.
					this.downloadRecord.status = 3;
					this.downloadRecord.secondaryStatus = completeTask.secondaryStatus;
					this.downloadRecord.downloadedBytes = completeTask.downloadedBytes;
					this.downloadRecord.totalBytes = completeTask.totalBytes;
					this.refreshView();
				}
				break;
			case DOWNLOAD_EVENT_ERROR:
				DownloadRecord errorTask = (DownloadRecord)msg.data;
				if(this.isSameTask(errorTask)){
					this.downloadRecord.status = errorTask.status;
					this.downloadRecord.secondaryStatus = errorTask.secondaryStatus;
					this.refreshView();
				}
				break;
			case PACKAGE_INSTALLED:
				Bundle data = (Bundle)msg.data;
				InstalledGameInfo installedGameInfo = data.getParcelable("installed_game_info");
				// Matched on game id, package name and playType 1; clearing hasDownloadTask makes
				// refreshView ask the package state instead of reading the status.
				if(this.downloadRecord != null &&this.downloadRecord.gameId == installedGameInfo.gameId && this.playType==1 && installedGameInfo.packageInfo.packageName.equals(this.downloadRecord.pkgName)){
					this.hasDownloadTask = false;
					this.downloadRecord.status = 3;
					this.downloadRecord.secondaryStatus = 100;
					this.downloadButton.setEnabled(true);
					this.refreshView();
				}
				break;
			case PACKAGE_START_EXTRACTING_DATA_PACKAGE:
				// Status 6 shows the extraction percent on the bar; secondaryStatus 100 routes
				// refreshView to the status switch.
				if(this.isSameTask((DownloadRecord)msg.data)){
					this.downloadRecord.status = 6;
					this.downloadRecord.secondaryStatus = 100;
					this.downloadButton.setEnabled(false);
					this.refreshView();
				}
				break;
			case PACKAGE_START_SILENT_INSTALL:
				DownloadRecord installTask = (DownloadRecord)msg.data;
				if(this.isSameTask(installTask)){
					this.downloadRecord.status = 5;
					this.downloadRecord.secondaryStatus = installTask.secondaryStatus;
					this.refreshView();
					// Disabling after refreshView matters, because refreshView re-enables the
					// button at the start of its playType 1 branch.
					this.downloadButton.setEnabled(false);
				}
				break;
			case PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE:
				DownloadRecord clearTask = (DownloadRecord)msg.data;
				if(this.isSameTask(clearTask)){
					this.downloadRecord.status = 3;
					this.downloadRecord.secondaryStatus = clearTask.secondaryStatus;
					this.refreshView();
					this.downloadButton.setEnabled(true);
				}
				break;
			case DOWNLOAD_EVENT_PREPARE:
				DownloadRecord prepareTask = (DownloadRecord)msg.data;
				if(this.isSameTask(prepareTask)){
					this.downloadRecord.status = 0;
					this.downloadRecord.secondaryStatus = prepareTask.secondaryStatus;
					this.refreshView();
				}
				break;
			case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH:
				DownloadEventData eventData = (DownloadEventData) msg.data;
				// The file-length event only moves status to 1; byte counts arrive with progress
				// updates.
				if(this.isSameTask(eventData.record)){
					this.downloadRecord.status = 1;
					this.refreshView();
				}
				break;
			case DOWNLOAD_EVENT_PAUSE:
				if(this.isSameTask((DownloadRecord)msg.data)){
					this.downloadRecord.status = 2;
					this.refreshView();
				}
				break;
			case DOWNLOAD_EVENT_RESUME:
				DownloadEventData resumeData = (DownloadEventData) msg.data;
				if(this.isSameTask(resumeData.record)){
					this.downloadRecord.status = 0;
					this.refreshView();
				}
				break;
			case DOWNLOAD_EVENT_CANCEL:
				DownloadRecord cancelTask = (DownloadRecord)msg.data;
				// Cancel only redraws from the record as it stands; no field is changed.
				if(this.isSameTask(cancelTask)){
					this.refreshView();
				}
				break;
			case DOWNLOAD_EVENT_PROGRESS_UPDATE:
				DownloadEventData progressData = (DownloadEventData) msg.data;
				// Progress forces secondaryStatus 100 so the status switch applies: status 1 shows
				// the pause label with the percentage.
				if(this.isSameTask(progressData.record)){
					this.downloadRecord.status = 1;
					this.downloadRecord.secondaryStatus = 100;
					this.downloadRecord.downloadedBytes = progressData.downloadedBytes;
					this.downloadRecord.totalBytes = progressData.totalBytes;
					this.refreshView();
				}
				break;
			case PACKAGE_EXTRACTING_DATA_PACKAGE:
				Bundle extractData = (Bundle) msg.data;
				if(extractData != null){
					// The parcel's record replaces the field outright, so later events match
					// against the extracted copy.
					DownloadRecord downloadRecord = extractData.getParcelable("download_record");
					int progress = extractData.getInt("progress");
					if(this.isSameTask(downloadRecord)){
						this.downloadRecord = downloadRecord;
						this.downloadRecord.status = 6;
						this.extractProgress = progress;
						this.refreshView();
					}
				}
				break;
			case DOWNLOAD_EVENT_RETRY:
				Bundle retryData = (Bundle) msg.data;
				int gameId = retryData.getInt("gameId");
				String pkgName = retryData.getString("pkgName");
				// Retries are matched by game id alone; storing the bundle and setting
				// secondaryStatus 300 makes refreshView show the pause label.
				if(this.downloadRecord != null && this.downloadRecord.gameId == gameId){
					this.retryExtras = retryData;
					this.downloadRecord.secondaryStatus = 300;
					this.refreshView();
				}
				break;
			case DOWNLOAD_EVENT_PENDING:
				DownloadRecord pendingDownloadRecord = (DownloadRecord) msg.data;
				if (this.isSameTask(pendingDownloadRecord)) {
					// Status 8 (pending) shows the pause label; the queue event's status 7 shows
					// continue.
					this.downloadRecord.status = 8;
					this.downloadRecord.secondaryStatus = pendingDownloadRecord.secondaryStatus;
					this.refreshView();
				}
				break;
			case DOWNLOAD_EVENT_QUEUE:
				DownloadRecord queueDownloadRecord = (DownloadRecord) msg.data;
				if (isSameTask(queueDownloadRecord)) {
					this.downloadRecord.status = 7;
					this.downloadRecord.secondaryStatus = queueDownloadRecord.secondaryStatus;
					refreshView();
				}
				break;
			case DOWNLOAD_EVENT_STOP:
			    DownloadRecord stopTask = (DownloadRecord) msg.data;
                if (this.isSameTask(stopTask)) {
                    this.downloadRecord.status = stopTask.status;
                    this.downloadRecord.secondaryStatus = stopTask.secondaryStatus;
                    this.refreshView();
                }
                break;
			default:
				// Unhandled types, including the slide show event, go to the base page.
				super.onMessage(msg);
				break;
		}
	}
	
	/**
	 * False when either record is null; otherwise both game id and package name must match, and
	 * the incoming record's pkgName must be non-null.
	 */
	private boolean isSameTask(DownloadRecord record){
		if(record == null || this.downloadRecord == null){
			return false;
		}
		return record.gameId == this.downloadRecord.gameId && record.pkgName.equals(this.downloadRecord.pkgName);
	}

	/**
	 * msg.data must be a JSON string. On a parse error refreshView still runs, using the state
	 * left over from before.
	 */
	private void loadGameInfo(Message msg){
	    JSONObject base = null;
	    JSONObject apk = null;
		int gameId;
		String gamepkg;
		try{
			pageData = new JSONObject((String)msg.data);
			this.gameInfo = pageData.getJSONObject("gameInfo");
			base = this.gameInfo.getJSONObject("base");
			JSONObject pkg = this.gameInfo.has("pkg") ? this.gameInfo.getJSONObject("pkg") : null;
			    apk = pkg != null && pkg.has("apk") ? pkg.getJSONObject("apk") : null;
			// Only playType 1 builds a download record, and that path requires pkg.apk with
			// pkgName and versionCode.
			this.playType = BrivoViaClientJSBridge.getPlayType(base, pkg);
			if(this.playType == 1){//可下载
				gameId = base.getInt("gameId");
				gamepkg = apk.getString("pkgName");
				// A stored record means a task already exists, so the status switch drives the
				// label.
				DownloadRecord mergedRecord = this.mergeDownloadRecords(gameId, gamepkg);
				if(mergedRecord != null){
					this.downloadRecord = mergedRecord;
					this.hasDownloadTask = true;
				}else{
					// With no stored record a blank one is built from the JSON; hasDownloadTask
					// keeps its value, so on first load the package state decides the label.
					this.downloadRecord = new DownloadRecord();
					this.downloadRecord.versionCode = apk.getInt("versionCode");
					this.downloadRecord.gameId = gameId;
					this.downloadRecord.pkgName = gamepkg;
					if(base.has("gameName"))
						this.downloadRecord.gameName = base.getString("gameName");
					else
						this.downloadRecord.gameName = "";
					if(apk.has("downloadUrl"))
						this.downloadRecord.downloadUrl = apk.getString("downloadUrl");
					else
						this.downloadRecord.downloadUrl = "";
				}
			}
			this.refreshView();
		}catch(JSONException e){
            this.refreshView();
		}
	}
	
	//合并同一游戏的两条下载记录的进度
	private DownloadRecord mergeDownloadRecords(int gameId,String pkgName){
		// Combines the apk record with the data package record for the same game. Example: apk 40
		// of 100 bytes at status 3 plus data 10 of 50 at status 1 gives 50 of 150 at status 1,
		// about 33 percent. Returns null whenever no apk record is stored.
		DownloadRecord pathDownloadRecord = this.dataManager.getApkDownloadRecord(gameId, pkgName);
		DownloadRecord keyDownloadRecord = this.dataManager.getDataPackageDownloadRecord(gameId, pkgName);
		if(pathDownloadRecord != null && keyDownloadRecord != null )
		{
			// Bytes are merged only when both totals are known, that is, positive.
			if(pathDownloadRecord.totalBytes > 0 && keyDownloadRecord.totalBytes > 0){
				pathDownloadRecord.downloadedBytes += keyDownloadRecord.downloadedBytes;
				pathDownloadRecord.totalBytes += keyDownloadRecord.totalBytes;
				if(pathDownloadRecord.status == 3 && keyDownloadRecord.status != 3)
					pathDownloadRecord.status = keyDownloadRecord.status;
			}
		}
		return pathDownloadRecord;
	}
	
	/**
	 * Filled by the retry event; while set, secondaryStatus 300 shows pause instead of continue.
	 */
	Bundle retryExtras;
	boolean hasPendingFlag;
	/**
	 * First picks a label and icon for the current playType and record state, then a closing block
	 * applies the fixed-label cases to the bars.
	 */
	private void refreshView(){
	    String text = "";
        int img = 0;
		String status = "";
		if(this.playType == 1){//可下载
			// All controls are enabled first; individual cases below disable the button again.
			this.downloadButton.setEnabled(true);
			this.bookmarkCheckBox .setEnabled(true);
			this.shareButton.setEnabled(true);
			//是否已收藏
			if(this.dataManager.hasCacheEntry(this.downloadRecord.gameId))
				this.bookmarkCheckBox .setChecked(true);
			else
				this.bookmarkCheckBox .setChecked(false);
			
			// Package state codes are strings; any code other than 0, 301, 300 and 200 leaves the
			// label empty, so only the bitmap reset below applies.
			if(!this.hasDownloadTask){
				status = GamePackageStateHelper.getPackageState(hostContext, this.downloadRecord.gameId, this.downloadRecord.pkgName, this.downloadRecord.versionCode);
				if("0".equals(status)){
					text = "下载";
					img = R.drawable.game_detail_btn_icon_download;
				}else if("301".equals(status)){
					text = "更新";
					img = R.drawable.game_detail_btn_icon_download;
				}else if("300".equals(status)){
					text = "打开";
					img = R.drawable.game_detail_btn_icon_open;
				}else if("200".equals(status)){
					text = "安装中...";
					img = 0;
					this.downloadButton.setEnabled(false);
				}
			}else{
				// A secondaryStatus other than 100 overrides status: 200 shows continue, 300
				// depends on retryExtras, 401 shows install, and any other value shows retry.
				if(this.downloadRecord.secondaryStatus != 100){
					switch(this.downloadRecord.secondaryStatus){
					case 200:
						text = "继续";
						img = R.drawable.game_detail_btn_icon_start;
					break;
					case 300:
						if(this.retryExtras != null){
							this.retryExtras.getInt("retryCount");
							this.retryExtras.getInt("seconds");
							text = "暂停";
							img = R.drawable.game_detail_btn_icon_pause;
						}else{
							text = "继续";
							img = R.drawable.game_detail_btn_icon_start;
						}
					break;
					case 401:
						text = "安装";
						img = R.drawable.game_detail_btn_icon_install;
					break;
					default:
						text = "重试";
						img = R.drawable.game_detail_btn_icon_start;
					break;
					}
				}else{
					switch(this.downloadRecord.status){
						case 0:
							text = "暂停";
							img = R.drawable.game_detail_btn_icon_pause;
						break;
						case 1:
							text = "暂停";
							img = R.drawable.game_detail_btn_icon_pause;
							// Status 1 also updates the secondary bar with the byte percentage.
							int progress = percent(this.downloadRecord.downloadedBytes,this.downloadRecord.totalBytes);
							this.secondaryProgressBar.setProgress(progress);
						break;
						case 2:
							text = "继续";
							img = R.drawable.game_detail_btn_icon_start;
						break;
						case 3:
							text = "安装";
							img = R.drawable.game_detail_btn_icon_install;
						break;
						case 4:
							text = "重试";
							img = R.drawable.game_detail_btn_icon_start;
						break;
						case 5:
							text = "安装中...";
							img = R.drawable.game_detail_btn_icon_install;
						break;
						case 6:
							text = "重试";
							img = R.drawable.game_detail_btn_icon_pause;
						break;
						case 7:
							text = "继续";
							img = R.drawable.game_detail_btn_icon_start;
						break;
						case 8:
							text = "暂停";
							img = R.drawable.game_detail_btn_icon_pause;
						break;
						case 9:
							text = "继续";
							img = R.drawable.game_detail_btn_icon_start;
						break;
						default:
							text = "打开";
							img = R.drawable.game_detail_btn_icon_open;
						break;
					}
				}
				// The primary bar's number is the extract percent at status 6, otherwise the byte
				// percent when totalBytes is known (30 MB of 120 MB gives 25), and no number when
				// the total is 0.
				if(this.downloadRecord.status == 6){
					this.downloadProgressBar.setProgressText(Integer.valueOf(this.extractProgress), text);
				}else if(this.downloadRecord.totalBytes != 0){
					int p = percent(this.downloadRecord.downloadedBytes,this.downloadRecord.totalBytes);
					this.downloadProgressBar.setProgressText(Integer.valueOf(p), text);
				}else{
					this.downloadProgressBar.setProgressText(null, text);
				}
				
			}
		}else if(this.playType == 0){
		    this.bookmarkCheckBox .setEnabled(true);
            this.shareButton.setEnabled(true);
            int gameId = -1;
            try {
                JSONObject base = this.gameInfo.getJSONObject("base");
                gameId = base.getInt("gameId");
            } catch (JSONException e) {
            }
            if(gameId != -1 && this.dataManager.hasCacheEntry(gameId)){
                this.bookmarkCheckBox .setChecked(true);
            }else{
                this.bookmarkCheckBox .setChecked(false);
            }
		        text = "即将开放";
		        img = 0;
		        this.downloadButton.setEnabled(false);
		        this.secondaryProgressBar.setProgressText(null, "即将开放");
		        this.secondaryProgressBar.setBitmap(-1);
		        this.secondaryProgressBar.setVisibility(View.VISIBLE);
		        this.downloadProgressBar.setVisibility(View.GONE);
		}else{
			this.bookmarkCheckBox .setEnabled(true);
			this.shareButton.setEnabled(true);
			int gameId = -1;
			try {
				JSONObject base = this.gameInfo.getJSONObject("base");
				gameId = base.getInt("gameId");
			} catch (JSONException e) {
			}
			if(gameId != -1 && this.dataManager.hasCacheEntry(gameId)){
				this.bookmarkCheckBox .setChecked(true);
			}else{
				this.bookmarkCheckBox .setChecked(false);
			}
			//进入游戏
			text = "进入游戏";
			img  = 0;
			this.downloadButton.setEnabled(true);
			this.downloadProgressBar.setVisibility(View.VISIBLE);
			this.secondaryProgressBar.setVisibility(View.GONE);
			this.downloadProgressBar.setBitmap(0);
			this.downloadButton.setText("");
		}
		
		// The fixed labels (download, install, installing, open, enter game) fill the primary bar
		// to 100 and show text without a number; pause, continue and retry keep the progress text
		// set above.
		if(this.playType != 0){
			this.downloadProgressBar.setBitmap(img);
	        this.downloadButton.setText("");
	        if("下载".equals(text)){
	            this.downloadProgressBar.setProgress(100);
	            this.downloadProgressBar.setProgressText(null, "下载");
	            this.downloadProgressBar.setVisibility(View.VISIBLE);
	            this.secondaryProgressBar.setVisibility(View.GONE);
	        }else if("安装".equals(text)){
	            this.downloadProgressBar.setProgress(100);
	            this.downloadProgressBar.setProgressText(null, "安装");
	            this.downloadProgressBar.setVisibility(View.VISIBLE);
	            this.secondaryProgressBar.setVisibility(View.GONE);
	        }else if("安装中...".equals(text)){
	            this.downloadProgressBar.setProgress(100);
	            this.downloadProgressBar.setProgressText(null, "安装中...");
	            this.downloadProgressBar.setVisibility(View.VISIBLE);
	            this.secondaryProgressBar.setVisibility(View.GONE);
	        }else if("打开".equals(text)){
	        	this.downloadProgressBar.setProgress(100);
	            this.downloadProgressBar.setProgressText(null, "打开");
	            this.downloadProgressBar.setVisibility(View.VISIBLE);
	            this.secondaryProgressBar.setVisibility(View.GONE);
		    }else if("进入游戏".equals(text)){
		    	this.downloadProgressBar.setProgress(100);
		        this.downloadProgressBar.setProgressText(null, "进入游戏");
		        this.downloadProgressBar.setVisibility(View.VISIBLE);
		        this.secondaryProgressBar.setVisibility(View.GONE);
		    }
		}
	}
	
	/**
	 * Returns 0 for a zero length; the product is computed in long before dividing, and the result
	 * is truncated: 512,000 of 2,048,000 gives 25, and 1 of 3 gives 33.
	 */
	private int percent(long position, long contentLength) {
		if (contentLength == 0)
			return 0;
		return (int) (100 * position / contentLength);
	}

}
