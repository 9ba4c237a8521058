/*
 * Robolectric tests that run NotificationsPushService against the stub server by way of its
 * alarms, replaying each alarm along the same path the system would take. setUp creates the
 * service with onCreate only, and the tests expect its alarms to be scheduled at that point. alarm
 * looks up a scheduled alarm by its action, and fire sends that alarm and hands the resulting
 * start command to onStartCommand by hand. The tests then check four things: notices fetched and
 * shown, gift reminders booked through the browser's JavaScript bridge, filtering by the last open
 * time, and the rescheduling of a daily window that has already passed. A click on a shown
 * notification is followed through UserGuideActivity into MainActivity.
 */
package cn.brivovia.gamemanager.system.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.brivovia.gamemanager.activity.MainActivity;
import cn.brivovia.gamemanager.activity.UserGuideActivity;
import cn.brivovia.gamemanager.activity.StubServerTestBase;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.database.NotificationTable;
import cn.brivovia.gamemanager.system.page.GameDetailPage;

import cn.brivovia.gameqq.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsPushServiceTest extends StubServerTestBase {
    /**
     * The action of the alarm that makes the service fetch the notice list.
     */
    private static final String PUSH = "cn.brivovia.gamemanager.notifications.push";
    private NotificationsPushService service;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // create() runs only onCreate, so no start command reaches the service here; every command
        // comes in later through fire.
        service = Robolectric.buildService(NotificationsPushService.class).create().get();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries this action, or null when none
     * does; calling equals on the argument means an intent with no action does not throw.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** The host part of an alarm: it goes off, its broadcast reaches the receiver, the command reaches the service. */
    private void fire(ShadowAlarmManager.ScheduledAlarm a) throws Exception {
        // The looper must be idled after send, or the broadcast and the service start it causes
        // are never processed.
        a.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent command = null;
        // Drains every recorded service start, so starts left over from this alarm cannot be
        // picked up by the next fire; only the first start that has an action and is addressed to
        // NotificationsPushService is kept.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (command == null && i.getAction() != null && i.getComponent().getClassName().equals(NotificationsPushService.class.getName())) {
                command = i;
            }
        }
        // When no such start was recorded, command is still null and this line throws, which fails
        // the test.
        assertEquals(shadowOf(a.operation).getSavedIntent().getAction(), command.getAction());
        // Robolectric only records started services, so the command is delivered by hand with
        // flags 0 and startId 1.
        service.onStartCommand(command, 0, 1);
    }

    @Test
    public void fetchesNoticesShowsThemAndTheirClickOpensTheGuideWithTheNotice() throws Exception {
        ShadowAlarmManager.ScheduledAlarm push = alarm(PUSH);
        assertNotNull(push);
        // Before any server answer, the gift check repeats every 3600000 ms, which is one hour.
        assertEquals(3600000L, alarm("cn.brivovia.gamemanager.notifications.checkNetGameGiftTime").interval);
        fire(push);
        // Waits until notice 11 is stored and then either already shows or has been deferred to a
        // showNotification alarm.
        waitFor(() -> service.noticeStore.getGameInfoById(11) != null
                && (notifications.getActiveNotifications().length > 0
                || alarm("cn.brivovia.gamemanager.notifications.showNotification") != null));
        // The request went out gzipped and encoded (the stub undoes both) with the app list.
        assertTrue(new JSONObject(server.received("/tclient/getnoticelist.html").get(0).text).has("applist"));
        // Inside its daily window the notice shows now, or at its random time in the first ten minutes.
        ShadowAlarmManager.ScheduledAlarm later = alarm("cn.brivovia.gamemanager.notifications.showNotification");
        // Fires the deferred alarm only when the notice did not show at once.
        if (later != null) {
            fire(later);
        }
        waitFor(() -> shadowOf(notifications).getNotification(1008613) != null);
        // The server's client parameters re-armed the gift check alarm.
        waitFor(() -> alarm("cn.brivovia.gamemanager.notifications.checkNetGameGiftTime").interval == 1800000L);

        // The notification is read back under the same id that the wait above used.
        Notification shown = shadowOf(notifications).getNotification(1008613);
        PendingIntent click = shown.contentIntent;
        Intent open = shadowOf(click).getSavedIntent();
        assertEquals(UserGuideActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("notifictions_jump_to_page", open.getStringExtra("request"));
        assertEquals(1, open.getIntExtra("notifications_type", 0));
        assertEquals(11, open.getIntExtra("notifications_id", 0));
        // Showing the notice changed its stored status to 1.
        assertEquals(1, service.noticeStore.getGameInfoById(11).status);

        // The click: the guide screen hands the notice on to the main screen, which opens its page.
        click.send();
        // Idling records the activity start made by the click's PendingIntent.
        shadowOf(Looper.getMainLooper()).idle();
        // The guide screen is started from the recorded intent, and the test expects it to finish
        // on its own once it has passed the notice on.
        final UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> guide.isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Setting up MainActivity stores the notice id and an upgrade flag in the preferences.
        assertEquals(11, app.getPreferences().getInt("pref_key_from_notifictions_id", 0));
        assertTrue(app.getPreferences().getBoolean("pref_key_from_notifictions_upgrade", false));
    }

    @Test
    public void aBookedGiftRemindsOnceWhenDueAndNotOnceUnbooked() throws Exception {
        // Fragment of the args object: it closes giftInfo, and its last brace also closes args in
        // the call below.
        final String gift = "\"giftInfo\":{\"sceneId\":\"3002\",\"gameId\":1001,\"name\":\"星海公测礼包\",\"body\":\"钻石x100\",\"icon\":\"\"}}";
        ShadowAlarmManager.ScheduledAlarm check = alarm("cn.brivovia.gamemanager.notifications.checkNetGameGiftTime");
        ShadowAlarmManager.ScheduledAlarm show = alarm("cn.brivovia.gamemanager.notifications.showNetGameNotification");
        final NotificationTable table = app.getDataManager().getNotificationTable();
        // Runs pending main-thread work before the JavaScript bridge is looked up on the browser
        // tab.
        shadowOf(Looper.getMainLooper()).idle();
        BrowserTab.Channel page = (BrowserTab.Channel) shadowOf(app.browserTab).getJavascriptInterface("BrivoViaNative");
        // The sequence book, cancel, book checks that cancelling undoes a booking and that booking
        // again works.
        for (String method : new String[] {"subscribeGift", "unsubscribeGift", "subscribeGift"}) {
            final boolean booking = method.equals("subscribeGift");
            page.invokeNativeMethod("{\"clz\":\"BrivoViaClient\",\"method\":\"" + method + "\",\"args\":{" + gift + "}");
            // A booking appears in the app update table under the gift's sceneId 3002 and
            // disappears again on cancel.
            waitFor(() -> (app.getDataManager().getAppUpdateTable().queryByPackageCode(3002) != null) == booking);
            if (booking) {
                // After a booking, the gift check stores a notification row for target 3002, type
                // 0.
                fire(check);
                waitFor(() -> table.getNotificationByTarget(3002, 0) != null);
            } else {
                // The cancel removed the row that the first booking created.
                assertNull(table.getNotificationByTarget(3002, 0));
            }
        }
        // Its notifyTime, half an hour before the gift opens, is two days ahead: nothing yet.
        fire(show);
        // The absence of a notification cannot be waited for, so the test sleeps briefly to let
        // background work run.
        Thread.sleep(300);
        assertEquals(0, notifications.getActiveNotifications().length);
        // Moves the row's gift time to just before now, so the next show alarm finds it due.
        table.updateGetGiftTime(3002, System.currentTimeMillis() - 1, 0);
        fire(show);
        waitFor(() -> notifications.getActiveNotifications().length == 1);
        // A further check and show must neither bring the row back nor post a second reminder: the
        // table is empty and one notification is still active.
        fire(check);
        fire(show);
        Thread.sleep(300);
        assertNull(table.getFirstNotification());
        assertEquals(1, notifications.getActiveNotifications().length);
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        // The custom content view is inflated so that its title and text can be read.
        View view = shown.contentView.apply(app, null);
        assertEquals("星海公测礼包", ((TextView) view.findViewById(R.id.tvNotifTitle)).getText().toString());
        assertEquals("钻石x100", ((TextView) view.findViewById(R.id.tvNotifText)).getText().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(0, open.getIntExtra("notification_alarm_type", -1));
        assertEquals(3002L, open.getLongExtra("notification_target_type", -1));
        assertEquals("/game/detail.html?gameId=1001", open.getStringExtra("notifications_targert_location"));

        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        final UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> guide.isFinishing());
        // The test expects the main screen to open the game detail page for the notice's target
        // location.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> main.getCurrentPage() instanceof GameDetailPage);
        assertEquals(0, app.getPreferences().getInt("pref_key_from_notifictions_alarm_type_detail", -1));
    }

    @Test
    public void noticesFromBeforeTheLastOpenAreNotFetchedAgain() throws Exception {
        // The main screen was last opened after notice 11's time (an hour after the server start).
        app.getPreferences().edit().putLong("pref_last_open_client", System.currentTimeMillis() + 2 * 3600000L).commit();
        // The fetch itself succeeds; the stub drops every notice whose displayTime is not after
        // the posted lasttime, so notice 11 is never stored.
        assertTrue(service.fetchNoticeList());
        assertNull(service.noticeStore.getGameInfoById(11));
    }

    @Test
    public void aNoticeWhoseDailyWindowHasPassedIsScheduledAheadNotShownOrAlarmedInThePast() throws Exception {
        // The notice is valid from a day ago to three days ahead, but today's display window ran
        // from 30 to 20 minutes ago; for example, at 14:00:00 the window is 13:30:00 to 13:40:00.
        long now = System.currentTimeMillis();
        long day = 24 * 3600 * 1000L;
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
        JSONObject notice = new JSONObject().put("msgId", 21).put("typeId", 3).put("title", "t").put("summary", "s")
                .put("displayTime", now).put("targetLocation", "1002").put("validStartTime", now - day)
                .put("validEndTime", now + 3 * day).put("showStartTime", hms.format(new Date(now - 30 * 60000)))
                .put("showEndTime", hms.format(new Date(now - 20 * 60000)));
        // The notice is saved directly, without the server, so the only way it could show or be
        // scheduled is through saveNotices.
        service.saveNotices(new JSONArray().put(notice));
        assertEquals(0, notifications.getActiveNotifications().length);
        // The alarm must lie after now and never in the past, where it would go off at once.
        assertTrue(alarm("cn.brivovia.gamemanager.notifications.showNotification").triggerAtTime > now);
    }
}
