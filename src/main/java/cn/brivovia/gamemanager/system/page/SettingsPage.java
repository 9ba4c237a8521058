/*
 * Binds each checkbox to a boolean preference through parallel arrays: index i pairs a view id, a
 * key and a default. Each key is also stored as its view's tag, so a single listener can write any
 * box. Three radio buttons map in the same way to intervals in milliseconds. Every change is
 * committed at once, and nothing is saved on leaving.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gameqq.R;

/**
 * 设置 (PAGE_ID_SETTINGS_PAGE): the preferences the app reads, each with the default its reader
 * uses: night mode (MainActivity), no images (page scripts), delete the APK after install
 * (PackageInstallTask), the game assistant (MainActivity), push notices and their interval
 * (NotificationsPushService).
 */
public class SettingsPage extends BasePage implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The three CHECK arrays must keep the same length and order, since the constructor indexes
     * all three with one i.
     */
    private static final int[] CHECK_IDS = {R.id.cbNightMode, R.id.cbNoImages, R.id.cbAutoDeletePkg, R.id.cbAssistant,
            R.id.cbReceiveNotifications};
    private static final String[] CHECK_KEYS = {"pref_night_model", "pref_no_images", "auto_delete_pkg",
            "pref_assistant_enabled", "pref_receive_notifications"};
    private static final boolean[] CHECK_DEFAULTS = {false, false, true, true, true};
    private static final int[] TIME_IDS = {R.id.rbNotifications30m, R.id.rbNotifications1h, R.id.rbNotifications3h};
    /**
     * These are 1,800,000, 3,600,000 and 10,800,000 ms. The constructor compares them with the
     * saved value by exact equality.
     */
    private static final long[] TIMES = {30 * 60 * 1000L, 60 * 60 * 1000L, 3 * 60 * 60 * 1000L};

    private final SharedPreferences prefs;

    public SettingsPage(Context context) {
        super(context, R.layout.native_settings_page);
        prefs = hostContext.getPreferences();
        ((TextView) findView(R.id.tvHeaderBarTitle)).setText(R.string.native_settings_title);
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        for (int i = 0; i < CHECK_IDS.length; i++) {
            CheckBox box = (CheckBox) findView(CHECK_IDS[i]);
            // setChecked runs before the listener is attached, so showing the stored value does
            // not write it back. The tag set next is the key that onCheckedChanged reads.
            box.setChecked(prefs.getBoolean(CHECK_KEYS[i], CHECK_DEFAULTS[i]));
            box.setTag(CHECK_KEYS[i]);
            box.setOnCheckedChangeListener(this);
        }
        // The default comes from an integer resource. If neither it nor a stored value matches one
        // of TIMES, no radio button starts checked. Example: a stored 3,600,000 checks only the 1h
        // button.
        long time = prefs.getLong("setting_notifications_time", context.getResources().getInteger(R.integer.notifications_interval));
        for (int i = 0; i < TIME_IDS.length; i++) {
            RadioButton button = (RadioButton) findView(TIME_IDS[i]);
            button.setChecked(TIMES[i] == time);
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Each box's tag is its preference key, so this one line serves all five boxes.
        prefs.edit().putBoolean((String) button.getTag(), isChecked).commit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnHeaderBarBack) {
            messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
            return;
        }
        // Saves the interval of the tapped radio button. Each id appears once in TIME_IDS, so at
        // most one write happens per click.
        for (int i = 0; i < TIME_IDS.length; i++) {
            if (v.getId() == TIME_IDS[i]) {
                prefs.edit().putLong("setting_notifications_time", TIMES[i]).commit();
            }
        }
    }
}
