/*
 * Posts device specs at most once successfully, using a preference flag. The flag is set before
 * the post and cleared again if the post fails. Each run that gets past the flag check also
 * records the init time and the current version name.
 */
package cn.brivovia.gamemanager.app;

import cn.brivovia.gamemanager.util.AppVersionHelper;

import java.util.Date;

class DeviceSpecsPoster implements Runnable {
    final BrivoViaClientApplication application;

    DeviceSpecsPoster(BrivoViaClientApplication application) {
        this.application = application;
    }

    public void run() {
        if (application.getPreferences().getBoolean("pref_posted_device_specs", false))
            return;

        // The flag is committed before posting, so a run that starts during the post returns
        // early. A failed post resets it, so the next run tries again.
        application.getPreferences().edit().putBoolean("pref_posted_device_specs", true).commit();

        if (!application.postDeviceSpecs()) {
            application.getPreferences().edit().putBoolean("pref_posted_device_specs", false).commit();
        }
        // This and the version-name write run whether the post succeeded or not.
        application.saveInitTime(new Date().getTime());

        application.getPreferences().edit().putString("pref_init_version_name",
                AppVersionHelper.getVersionName(BrivoViaClientApplication.appContext))
                .commit();
    }
}
