/*
 * Background service that fetches push notices from the server, stores them, and turns each one
 * into a status-bar notification, either at once or through a wall-clock alarm. onCreate starts
 * three repeating alarms that broadcast to NotificationsReceiver. Each start command that carries
 * an action is handed to IntentHandlerTask on a worker thread. A fetch posts a gzipped request,
 * sorts the returned notices by msgId and passes them through saveNotices to dispatchNotice, which
 * decides between showing now, setting an alarm or marking the notice expired. Booked gifts are
 * queued in a notification table and shown once they are due. The receiveEnabled flag gates both
 * display paths.
 */
package cn.brivovia.gamemanager.system.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import cn.brivovia.gamemanager.activity.UserGuideActivity;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.stat.StatReporter;
import cn.brivovia.gamemanager.common.message.BackProcMessenger;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.clientparam.ClientParamFacade;
import cn.brivovia.gamemanager.common.clientparam.ParamChangeListener;
import cn.brivovia.gamemanager.common.clientparam.ParamStore;
import cn.brivovia.gamemanager.system.database.DataManager;
import cn.brivovia.gamemanager.system.database.NotificationTable;
import cn.brivovia.gamemanager.system.monitor.GameRecordManager;
import cn.brivovia.gamemanager.system.pojo.GameInfo;
import cn.brivovia.gamemanager.system.pojo.GameRecord;
import cn.brivovia.gamemanager.system.pojo.NotificationInfo;
import cn.brivovia.gamemanager.system.receiver.NotificationsReceiver;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.core.http.HttpClientProvider;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.base.net.NetworkUtils;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.AppVersionHelper;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gamemanager.util.JsonPrefs;
import cn.brivovia.gameqq.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class NotificationsPushService extends Service implements ParamChangeListener {
	private PushHelper pushHelper;
	NetworkType networkType;
	DataManager noticeStore;
	private static final String notifications_msgid_mate_notifyid = "notifications_msgid_mate_notifyid";
	private static final String notifications_push_network_ids = "notifications_push_network_ids";
	private static final String notifications_push_normal_ids = "notifications_push_normal_ids";
	private static final String notifications_push_last_time = "notifications_push_last_time";
	/**
	 * Maps a msgId, as a string key, to the notification id it was shown under. It is read once in
	 * onCreate and used by showNotification to reuse that id.
	 */
	private JSONObject msgNotifyIds;

	private static final String notifications_push_network_state = "notifications_push_network_state";
	/**
	 * Wall-clock time of the last fetch that returned a non-empty body, persisted under
	 * notifications_push_last_time.
	 */
	long lastPushTime;
	long pushInterval;
	private StatReporter statReporter;
	private NotificationsReceiver packageReceiver;
	BrivoViaClientApplication app;
	/**
	 * Caches one PendingIntent per repeating-alarm action, so startAlarm can cancel the alarm it
	 * set earlier for that action.
	 */
	private HashMap alarmIntents = new HashMap(3);

	/**
	 * Two rotating notification ids for notices with no saved id. showNotification takes the head
	 * and moves it to the tail, so at most two such notices stay visible at once.
	 */
	private List notifyIds = new ArrayList(Arrays.asList(1008611, 1008612));
	/**
	 * Refreshed from pref_receive_notifications on every start command that has an action. When
	 * false, nothing is posted to the status bar.
	 */
	private boolean receiveEnabled = true;

    @Override
    public IBinder asBinder() {
        return null;
    }
	@Override
	public IBinder onBind(Intent intent) {
        return null;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		app = (BrivoViaClientApplication) getApplication();
		pushHelper = new PushHelper(this);
		pushHelper.start();
		statReporter = app.getStatReporter();
		noticeStore = app.getDataManager();
		networkType = NetworkUtils.getNetworkType(this);
		lastPushTime = app.getPreferences().getLong(notifications_push_last_time, 0);
		Logger.debug("notify===setAlarm");
		// pushInterval must be set before the startAlarm calls below, because getIntervalFor falls
		// back to it for the push action.
		pushInterval = getResources().getInteger(R.integer.notifications_interval);
		// Each alarm fires immediately and then repeats at its own interval: the push interval
		// from settings, one hour for gifts and ten minutes for due net-game notices, unless
		// ParamStore holds other values.
		startAlarm(app.getApplicationContext(), "cn.brivovia.gamemanager.notifications.push", getIntervalFor("cn.brivovia.gamemanager.notifications.push"));
		startAlarm(app.getApplicationContext(), "cn.brivovia.gamemanager.notifications.checkNetGameGiftTime", getIntervalFor("cn.brivovia.gamemanager.notifications.checkNetGameGiftTime"));
		startAlarm(app.getApplicationContext(), "cn.brivovia.gamemanager.notifications.showNetGameNotification", getIntervalFor("cn.brivovia.gamemanager.notifications.showNetGameNotification"));
		ClientParamFacade client = app.getClientParamFacade();
		client.addListener("check_get_gift_time_interval", this);
		client.addListener("check_interested_game_interval", this);
		client.addListener("uninstall_level", this);
		client.addListener("url_direct_rule", this);
		
		msgNotifyIds = JsonPrefs.readJson(notifications_msgid_mate_notifyid);
		
        packageReceiver = new NotificationsReceiver();
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);
        // On SDK 17 and below, the service is moved to the foreground with an empty Notification
        // under an id derived from the class hash.
        if (Build.VERSION.SDK_INT <= 17) {
            startForeground(NotificationsPushService.class.hashCode(), new Notification());
        }
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(packageReceiver);
		// Undoes onCreate's registrations. The repeating alarms are not cancelled here.
		app.getClientParamFacade().removeListener(this);
		
		pushHelper.stop();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart under START_STICKY delivers a null intent, which is ignored. Only intents with
		// an action reach IntentHandlerTask.
		if (intent != null && intent.getAction() != null) {
			Logger.debug("notify===onStartCommand=" + intent.getAction());
			receiveEnabled = app.getPreferences().getBoolean("pref_receive_notifications", true);
			AppExecutor.runOnWorker(new IntentHandlerTask(this, intent));
		}
		return START_STICKY;
	}

	/**
	 * Only the values of the app-list object are sent; its keys are dropped. For a netEnv of
	 * {"a":X,"b":Y}, applist is the string of [X,Y]. If parsing fails, the empty object created at
	 * the start is returned.
	 */
	private JSONObject buildRequestBody(String netEnv) {
		JSONObject requestBody = new JSONObject();
		try {
			JSONObject netEnvObj = new JSONObject(netEnv);
			JSONArray appList = new JSONArray();
			Iterator<String> packageIter = netEnvObj.keys();
			while (packageIter.hasNext()) {
				Object o = netEnvObj.get(packageIter.next());
				appList.put(o);
			}
			requestBody = new JSONObject();
			requestBody.put("ucid", "");
			requestBody.put("lasttime", AppHelper.getLastStartUpTime());
			requestBody.put("applist", appList.toString());
			requestBody.put("netenv", NetworkUtils.getNetworkType(this).getValue());
			long inittime = getInitTime();
			// inittime is sent only while getInitTime reports it is still within its validity
			// period.
			if (inittime != 0){
				requestBody.put("inittime", inittime);
			}
			Logger.debug("notifyList_body_para=" + requestBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestBody;
	}

	/**
	 * Returns pref_init_time only while the current time is earlier than pref_init_time_valida.
	 * When that deadline is unset it defaults to 0, so the result is 0.
	 */
	private long getInitTime() {
		try {
			SharedPreferences pref = app.getPreferences();
			long inittime = pref.getLong("pref_init_time", 0);
			long inittime_valida = pref.getLong("pref_init_time_valida", 0);
			long currenttime = new Date().getTime();
			if (currenttime < inittime_valida){
				return inittime;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * 取通知消息
	 */
	final void scheduleFetch(){
		AppExecutor.runOnWorker(new FetchNoticesTask(this));
	}

	/**
	 * Returns false on a null app list, a non-200 status, an empty body or any exception. Every
	 * failure leaves lastPushTime unchanged.
	 */
	final boolean fetchNoticeList() {
		String netEnv = getNetEnv();
		boolean retOk = true;
		if (netEnv != null) {
			JSONObject requestbody = buildRequestBody(netEnv);
			GZIPInputStream input = null;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The JSON is gzipped first and then passed through AppHelper.encode. The response
				// is also read as gzip.
				GZIPOutputStream out = new GZIPOutputStream(bytes);
				out.write(requestbody.toString().getBytes("utf-8"));
				out.close();

				byte[] postData = bytes.toByteArray();
				postData = AppHelper.encode(postData);

                StringBuilder sb = ApiUrls.buildUrl(this, "/tclient/getnoticelist.html");
                sb.append("&version_code=").append(AppVersionHelper.getVersionCode(this));
                HttpPost post = new HttpPost(sb.toString());

				post.setEntity(new ByteArrayEntity(postData));

				HttpResponse response = HttpClientProvider.getClient().execute(post);
				// noticelist post response time
				Date d = new Date();
				// A stat key made of the local request time, the initial version name and the
				// device uuid, joined by backticks.
				String timeLog = String.format("msg_request`%s`%s`%s", new SimpleDateFormat("yyyyMMddHHmmss").format(d),
						app.getPreferences().getString("pref_init_version_name", ""), AppHelper.getUuid(app));
				statReporter.countKey(timeLog);
				Logger.debug("noticelist>>>response.getStatusLine().getStatusCode()>>" + timeLog);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					input = new GZIPInputStream(entity.getContent());
					String data = ApiUrls.readString(input);
					if (data != null && !"".equals(data)) {
						JSONObject noticeList = new JSONObject(data);
						// A missing or zero total skips saving. The fetch still counts as
						// successful and updates lastPushTime.
						if (noticeList.has("total") && noticeList.getInt("total") != 0) {
							JSONArray array = noticeList.getJSONArray("noticelist");
							// 按msgId从小到大排序
							for(int i=0 ; i<array.length() ; i++){
								int msgIdI = array.getJSONObject(i).getInt("msgId");
								for(int j=i+1 ; j<array.length() ; j++){
									int msgIdJ = array.getJSONObject(j).getInt("msgId");
									if(msgIdI > msgIdJ){
										JSONObject noticeJ = array.getJSONObject(j);
										array.put(j, array.getJSONObject(i));
										array.put(i, noticeJ);
										msgIdI = msgIdJ;
									}
								}
							}
							saveNotices(array);
						}
						lastPushTime = System.currentTimeMillis();
						app.getPreferences().edit().putLong(notifications_push_last_time, lastPushTime).commit();
					} else {
						retOk = false;
					}
				} else {
					retOk = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				retOk = false;
			} finally {
				IoUtils.closeQuietly(input);
			}
		} else
			retOk = false;

		// The network-state flag is reset after every attempt. saveNotices reads it before this
		// point to choose which prefs key gets the received ids.
		app.getPreferences().edit().putBoolean(notifications_push_network_state, false).commit();
		return retOk;
	}

	/**
	 * Each notice is upserted by msgId, counted and dispatched in array order. An exception on one
	 * notice stops the loop, and then no id map is saved for the batch.
	 */
	public void saveNotices(JSONArray notices) {
		Date now = new Date();
		long nowTime = now.getTime();
		try {
			Boolean isNetwork = app.getPreferences().getBoolean(notifications_push_network_state, false);
			Map receivedIds = new HashMap();
			String batchTime = ""+System.currentTimeMillis();
			for (int i = 0; i < notices.length(); i++) {
				JSONObject n = notices.getJSONObject(i);
				int id = n.getInt("msgId");
				int type = n.getInt("typeId");
				String title = n.getString("title");
				String text = n.getString("summary");
				long displayTime = n.getLong("displayTime");
				String targetUrl = n.getString("targetLocation");
				long startTime = 0;
				long endTime = 0;
				String showStartTime = "";
				String showEndTime = "";
				// The validity window and daily show times are read only if both validStartTime
				// and validEndTime are present. Otherwise they stay 0 and empty, which
				// dispatchNotice treats as having no window.
				if (n.has("validStartTime") && n.has("validEndTime")) {
					startTime = n.getLong("validStartTime");
					endTime = n.getLong("validEndTime");
					showStartTime = n.getString("showStartTime");
					showEndTime = n.getString("showEndTime");
				}
				GameInfo info = new GameInfo(id, type, title, text, displayTime, targetUrl, 0, startTime, endTime, showStartTime, showEndTime);
				GameInfo oldInfo = noticeStore.getGameInfoById(id);
				// Every id in one call maps to the same batch timestamp.
				receivedIds.put(""+info.msgId, batchTime);
				if (oldInfo != null) {
					noticeStore.updateGameInfoRecord(info);
				} else {
					noticeStore.saveGameInfoRecord(info);
				}
				statReporter.countKey(String.format("msg_receive`%s`%s`", info.msgId, info.type));
				dispatchNotice(info, nowTime, now);
			}
			if(isNetwork){
				JsonPrefs.save(receivedIds, notifications_push_network_ids);
			}else {
				JsonPrefs.save(receivedIds, notifications_push_normal_ids);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Status codes as set here: 0 means an alarm is scheduled, 1 means shown now, 2 means the
	 * window has expired. The flags compare the current time with today's window.
	 */
	private void scheduleDisplay(GameInfo info, Long nowTime, long nowScheduledBegin, long infoBegin, long infoEnd) {
		// infoBegin and infoEnd are today's show start and end. The three flags split the day into
		// four cases: before start, the first ten minutes after start, the rest of the window, and
		// after the end.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		// 以当前时间与当天的显示时间段比较
		boolean begun = nowTime >= infoBegin;
		boolean infoInTen = nowTime <= infoBegin + 10 * 60 * 1000;
		boolean beforeEnd = nowTime < infoEnd;
		if (!begun) {
			// 设置消息显示时间,随机一个10分钟以内的钟
			long scheduleTime = infoBegin + randomOffset((int) (10 * 60 * 1000L + infoBegin > info.validEndTime ? info.validEndTime - infoBegin : 10 * 60 * 1000L)).intValue();
			Logger.debug("还没到今天显示时间random" + "====sdf=" + sdf.format(scheduleTime) + "     ,  " + info.msgId);
			scheduleBroadcast(this, info.msgId, scheduleTime);
			info.status = 0;
		} else if (infoInTen) {
			// A fresh random time within the first ten minutes. For example, with a start of 20:00
			// and now at 20:03, an offset of 2 minutes shows the notice now, while an offset of 7
			// minutes sets an alarm for 20:07.
			long showTime = randomOffset(10 * 60 * 1000).intValue() + infoBegin;
				// 如果当前时间已经过了随机出来的显示时间，立刻显示消息
				if (nowTime > showTime) {
					Logger.debug("大于今天的显示时间且处于前十分钟,随机出来的时间已经过了当前时间" + "random" + "====sdf="
							+ sdf.format(showTime) + "     ,  " + info.msgId);
					showIfAllowed(info);
					info.status = 1;
				} else {
					// 设置定时显示消息
					Logger.debug("大于今天的显示时间且处于前十分钟" + "random" + "====sdf="
							+ sdf.format(showTime) + "     ,  " + info.msgId);
					scheduleBroadcast(this, info.msgId, showTime);
					info.status = 0;
				}
			} else if (beforeEnd) {
					Logger.debug("如果当前时间大于显示时间后的十分钟，并且小于显示结束时间" + "random" + "====sdf=" + "     ,  " + info.msgId);
					showIfAllowed(info);
					info.status = 1;
				} else {
					// After today's window, the notice is scheduled for tomorrow's start plus a
					// random offset, again capped by validEndTime. If tomorrow's start is not
					// earlier than validEndTime, the notice is marked expired (status 2).
					long nextBegin = infoBegin+(1000*60*60*24);
					if(nextBegin < info.validEndTime){
						// 设置第二天的定时显示
						long scheduleTime = nextBegin + randomOffset((int) (10 * 60 * 1000 + nextBegin > info.validEndTime ? info.validEndTime - nextBegin : 10 * 60 * 1000L)).intValue();
						Logger.debug("第二天显示时间" + "random" + "====sdf="+ sdf.format(scheduleTime) + "     ,  " + info.msgId);
						scheduleBroadcast(this, info.msgId, scheduleTime);
						info.status = 0;
					}else{
						info.status = 2;
				}
			}
	}

	/**
	 * 推送消息处理方式
	 */
	private GameInfo dispatchNotice(GameInfo gameInfo, long nowTime, Date now) {
		// A parse or other exception is logged and leaves status as it was. Status values follow
		// scheduleDisplay: 0 scheduled, 1 shown, 2 expired.
		try {
			// 如果消息设置了有效期
			if (gameInfo.validStartTime != 0) {
				// 如果当前显示时间，大于有效期开始时间，并且小于有效期结束时间
				boolean nowInPeriod = (nowTime > gameInfo.validStartTime) && (nowTime < gameInfo.validEndTime);
				if (nowInPeriod) {
					// 如果显示时间不为空
					if (!gameInfo.showStartTime.equals("") && !gameInfo.showEndTime.equals("")) {
						SimpleDateFormat day_sdf = new SimpleDateFormat("yyyyMMdd");
						SimpleDateFormat hour_sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

						// Show times are parsed as today's date plus an "HH:mm:ss" string in local
						// time. For example, showStartTime "20:00:00" becomes today at 20:00.
						long nowScheduledBegin = day_sdf.parse(day_sdf.format(now)).getTime();
						long infoBegin = hour_sdf.parse(day_sdf.format(now) + " " + gameInfo.showStartTime).getTime();
						long infoEnd = hour_sdf.parse(day_sdf.format(now) + " " + gameInfo.showEndTime).getTime();
						
						scheduleDisplay(gameInfo, nowTime, nowScheduledBegin, infoBegin, infoEnd);

					} else {
						Logger.debug("如果显示时间为空" + "random" + "====sdf=" + "     ,  " + gameInfo.msgId);
						showIfAllowed(gameInfo);
					}
				} else {
					gameInfo.status = 2;
				}
			} else if (gameInfo.displayTime != 0) {
				if (nowTime > gameInfo.displayTime) { // 已经过了应该显示的时间
					gameInfo.status = 2;
				} else {
					// displayTime is a wall-clock millisecond value and is used directly as the
					// RTC alarm time.
					scheduleBroadcast(getApplicationContext(), gameInfo.msgId, gameInfo.displayTime);
					gameInfo.status = 0;
				}
			} else {
				showIfAllowed(gameInfo);
				gameInfo.status = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return gameInfo;

	}

	/**
	 * Returns a value in [0, range) for a positive range, or the absolute value of any int when
	 * range is null.
	 */
	private Integer randomOffset(Integer range) {
		Random random = new Random();
		return range != null ? Math.abs(random.nextInt(range)) : Math.abs(random.nextInt());
	}

	public void showIfAllowed(GameInfo info) {
		// Case 2 has no break, so it falls into default. For a channel starting with "wm", a
		// type-2 notice is dropped if the install was less than seven days (604800000 ms) ago.
		switch (info.type) {
		case 2: {
            String channel = AppHelper.getChannelId(this);
            String alertForWM = channel.toLowerCase();
            if (alertForWM.startsWith("wm"))
            {
                long installTime = app.getPreferences().getLong("pref_init_time", 0);
                if (installTime + 1000 * 60 * 60 * 24 * 7 > System.currentTimeMillis()) {
                    return;
                }
            }
        }
		default:
			// The msgType passed on is 1008611 + msgId. buildNotification uses it as the
			// PendingIntent request code and in the intent type.
			showNotification(info, 1008611 +info.msgId);
			return;
		}
	}

	private Notification buildNotification(GameInfo info, int msgType, Bundle extras) {
		Intent intent = new Intent(getApplicationContext(), UserGuideActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("request", "notifictions_jump_to_page");
		intent.putExtra("notifications_targert_location", info.targetLocation);
		intent.putExtra("notifications_type", info.type);
		intent.putExtra("notifications_id", info.msgId);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// The type string and request code make the PendingIntent distinct for each msgType, so
		// one notification's extras do not replace another's. FLAG_AUTO_CANCEL removes the
		// notification when tapped.
		intent.setType("NotificationsIn"+ msgType);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), msgType, intent, PendingIntent.FLAG_IMMUTABLE);

		String tickerText = info.title;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.notification_icon, tickerText, when);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_push_notification);
		contentView.setTextViewText(R.id.tvNotifTitle, tickerText);
		contentView.setTextViewText(R.id.tvNotifText, info.summary);
		contentView.setTextViewText(R.id.tvNotifTime, IoUtils.formatTime(System.currentTimeMillis()));
		notification.contentView = contentView;
		notification.contentIntent = pi;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * 显示通知栏通知
	 */
	public void showNotification(GameInfo info, int msgType) {
		if(receiveEnabled && info != null) {
				Notification notification = buildNotification(info, msgType, null);
				NotificationManager manager = app.getNotificationManager();
				// Type 1 always uses id 1008613, so a new type-1 notice replaces the previous one
				// in the status bar.
				if (info.type == 1) {
					manager.notify(1008613, notification);
				} else {
					//使用msgId作为key
					if(msgNotifyIds != null && msgNotifyIds.length() > 0 && msgNotifyIds.has(""+info.msgId)){
						try {
							manager.notify(msgNotifyIds.getInt(""+info.msgId), notification);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						// Rotation example: the first new notice takes 1008611 and the list
						// becomes [1008612, 1008611]. The second takes 1008612, and the third
						// takes 1008611 again, replacing the first notice on screen.
						int notifyId = (Integer) notifyIds.get(0);
						manager.notify(notifyId, notification);
						notifyIds.remove(0);
						notifyIds.add(notifyId);
						Map notifyIdOfMsg = new HashMap();
						notifyIdOfMsg.put(""+info.msgId, ""+notifyId);
						JsonPrefs.save(notifyIdOfMsg,  notifications_msgid_mate_notifyid);
					}
				}
			// Marks the stored notice as shown (status 1). This runs even when the type-based id
			// lookup above throws.
			noticeStore.updateGameInfoStatus(info.msgId, 1);
			statReporter.countKey(String.format("msg_display`%s`%s`", info.msgId, info.type));
		}
	}

	/**
	 * The type string keeps alarms for different messages distinct, so
	 * scheduling the same msgId again replaces its earlier alarm.
	 */
	public void scheduleBroadcast(Context context, int msgId, long displayTime) {
		Intent intent = new Intent(context, NotificationsReceiver.class);
		intent.setAction("cn.brivovia.gamemanager.notifications.showNotification");
		intent.setClass(context, NotificationsReceiver.class);
		intent.setType("NotificationsIn"+ msgId);
		intent.putExtra("notifictionsCode", msgId);
		intent.putExtra("request", "notifictions_jump_to_page");
		// Request code 0 and FLAG_IMMUTABLE. RTC_WAKEUP means displayTime is wall-clock time and
		// the alarm can wake the device.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, displayTime, pi);

	}

	/**
	 * 领礼包: each booked gift not queued yet gets one net_game_notification row (alarm type 0) due at
	 * its notifyTime; the record's status 1 says it is queued.
	 */
	final void queueBookedGifts() {
		GameRecordManager records = GameRecordManager.getInstance();
		for (GameRecord record : records.listRecords()) {
			// Only records of type 0 are queued. Setting status 1 on the record is its only mark
			// of being queued here.
			if (record.type == 0) {
				NotificationInfo n = new NotificationInfo();
				n.gameId = record.gameId;
				n.targetId = record.sceneId;
				n.title = record.name;
				n.content = record.body;
				n.giftTime = record.notifyTime;
				n.url = "/game/detail.html?gameId=" + record.gameId;
				noticeStore.getNotificationTable().insertNotification(n);
				records.updateRecordStatus(record.gameId, 1);
			}
		}
	}

	/**
	 * Shows and deletes the net_game_notification rows that are due, earliest first. Their click
	 * carries the alarm type, target and game for MainActivity.
	 */
	final void showDueNetGameNotifications() {
		NotificationTable table = noticeStore.getNotificationTable();
		NotificationInfo n;
		// The loop stops at the first row that is not yet due, or when a delete removes nothing. A
		// row is deleted before it is shown, so it is never processed twice.
		while ((n = table.getFirstNotification()) != null && n.giftTime <= System.currentTimeMillis()
				&& table.deleteNotificationById(n.id) > 0) {
			// With receiving turned off, due rows are still deleted and therefore dropped, not
			// kept for later.
			if (receiveEnabled) {
				Bundle extras = new Bundle();
				extras.putInt("notification_alarm_type", n.alarmType);
				extras.putLong("notification_target_type", n.targetId);
				extras.putInt("notification_gameId_type", n.gameId);
				GameInfo info = new GameInfo(n.id, 0, n.title, n.content, n.giftTime, n.url, 0, 0, 0, "", "");
				// Each row's id serves both as the notification id and as the PendingIntent
				// request code.
				app.getNotificationManager().notify(n.id, buildNotification(info, n.id, extras));
			}
		}
	}

	/**
	 * Returns the installed-app list built by AppVersionHelper, as JSON text for buildRequestBody.
	 */
	public  String getNetEnv() {
		AppVersionHelper appVersionHelper = new AppVersionHelper();
		JSONObject netEnv = appVersionHelper.getAppList(this);
		return netEnv.toString();
	}

	/**
	 * 重新处理本地保存的待显示消息
	 */
	public void reloadPendingNotices() {
		// Every stored notice returned for 0 is dispatched again against one shared "now", so its
		// alarm is set again, it is shown, or it is marked expired.
		List<GameInfo> pendingNotices = noticeStore.getGameInfosByType(0, null);
		if (pendingNotices != null && pendingNotices.size() > 0) {
			Date now = new Date();
			long nowTime = now.getTime();
			for (GameInfo gameInfo : pendingNotices) {
				dispatchNotice(gameInfo, nowTime, now);
			}
		}
	}

	/**
	 * The gift and interested-game intervals come from ParamStore with defaults of 3600000 ms (1
	 * h) and 600000 ms (10 min). The push interval comes from settings, falling back to the
	 * resource value.
	 */
	final long getIntervalFor(String action) {
		if ("cn.brivovia.gamemanager.notifications.checkNetGameGiftTime".equals(action)) // 领礼包
			return ParamStore.getLong("check_get_gift_time_interval", 3600000L);
		else if ("cn.brivovia.gamemanager.notifications.showNetGameNotification".equals(action))
			return ParamStore.getLong("check_interested_game_interval", 600000L);
		else if ("cn.brivovia.gamemanager.notifications.push".equals(action))
			return app.getPreferences().getLong("setting_notifications_time", pushInterval);
		else
			return pushInterval;
	}

	public PendingIntent buildPendingIntent(Context context, String action) {
		Intent intent = new Intent(context, NotificationsReceiver.class);
		intent.setAction(action);
		// All repeating alarms share this data URI and request code 0. Only the action tells their
		// PendingIntents apart.
		intent.setData(Uri.parse("content://cn.brivovia.gamemanager/1"));
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	public void startAlarm(Context context, String action, long interval) {
		Logger.debug("startCheckTimeAlarm action : " + action + " , in:" + interval);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long firstTrigger = SystemClock.elapsedRealtime();

		PendingIntent pendingIntent = (PendingIntent) alarmIntents.get(action);
		if(pendingIntent == null){
			pendingIntent = buildPendingIntent(context, action);
			alarmIntents.put(action, pendingIntent);
		}

        // Cancelling the cached PendingIntent first means a new interval replaces the old alarm
        // rather than running beside it. Each call also fires once right away.
        am.cancel(pendingIntent);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTrigger, interval, pendingIntent);
	}

	/** 参数变更 */
	@Override
	public void onValueChanged(String name, String value) {
		Logger.debug("receive onParamChange in NotificationPushService!! key:"+ name + " , value:"+ value);
		String actionName = null;
		// getIntervalFor reads ParamStore, not the value passed in. Names other than these three,
		// including uninstall_level, leave the alarms unchanged.
		if ("check_get_gift_time_interval".equals(name))
			actionName = "cn.brivovia.gamemanager.notifications.checkNetGameGiftTime";
		else if ("check_interested_game_interval".equals(name))
			actionName = "cn.brivovia.gamemanager.notifications.showNetGameNotification";
		else if ("url_direct_rule".equals(name)){
			String urlRule = value;
			// The rule is saved to preferences and sent through BackProcMessenger with the
			// URL_DIRECTION_RULES_RECEIVED ordinal as the message type.
			BrivoViaClientApplication.getInstance()
					.getPreferences()
					.edit()
					.putString("url_direct_rule",
							urlRule).commit();
			final Bundle data = new Bundle();
			data.putString("url_direct_rule", urlRule);
			BackProcMessenger.send(MessageType.URL_DIRECTION_RULES_RECEIVED.ordinal(), data);
		}
		if (actionName != null)
			startAlarm(app.getApplicationContext(), actionName, getIntervalFor(actionName));
	}

}
