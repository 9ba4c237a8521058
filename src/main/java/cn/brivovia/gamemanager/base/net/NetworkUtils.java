/*
 * Maps the system's active connection to a NetworkType, checking for no connection first, then
 * WiFi or Ethernet, then the mobile subtype. The static method does the work; the singleton only
 * keeps a context so callers can get the description without passing one.
 */
package cn.brivovia.gamemanager.base.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the current network type from the system's connectivity service.
 */
public class NetworkUtils {

    private static NetworkUtils instance;
    private final Context context;

    private NetworkUtils(Context context) {
        // The application context is kept when there is one, so the process-long singleton does
        // not hold on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever they
     * pass.
     */
    public static synchronized NetworkUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtils(context);
        }
        return instance;
    }

    /** The description of the current type, as pages and the user agent show it. */
    public String getNetworkType() {
        return getNetworkType(context).getDescription();
    }

    public static NetworkType getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that is present but not connected also counts as UNAVAILABLE.
            if (info == null || !info.isConnected()) {
                return NetworkType.UNAVAILABLE;
            }
            // Ethernet is reported as WIFI, so the server sees netenv 1 for both.
            if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkType.WIFI;
            }
            // Only non-WiFi connections get here; e.g. subtype LTE gives MOBILE_4G, value 4,
            // description "4g".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NetworkType.MOBILE_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NetworkType.MOBILE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NetworkType.MOBILE_4G;
                default:
                    return NetworkType.MOBILE;
            }
        } catch (Exception e) {
            // Any exception while reading the service is reported as UNAVAILABLE instead of being
            // thrown.
            return NetworkType.UNAVAILABLE;
        }
    }
}
