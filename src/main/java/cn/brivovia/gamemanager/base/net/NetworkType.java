/*
 * Fixed set of network kinds; NetworkUtils.getNetworkType maps the live connection to one, and its
 * getNetworkType() passes the description on.
 */
package cn.brivovia.gamemanager.base.net;

/**
 * The kind of network the device is on. The value is the "netenv" number sent to the server.
 */
public enum NetworkType {
    UNAVAILABLE(0, "none", "none", "unavailable"),
    WIFI(1, "wifi", "wifi", "wifi"),
    /**
     * All mobile constants share the type label "mobile" and differ only in subtype label, while
     * UNAVAILABLE uses "none" for both.
     */
    MOBILE_2G(2, "mobile", "2g", "2g"),
    MOBILE_3G(3, "mobile", "3g", "3g"),
    MOBILE_4G(4, "mobile", "4g", "4g"),
    /**
     * MOBILE (5) is the fallback for any mobile subtype the mapper does not sort into 2G, 3G or
     * 4G, hence the subtype label "unknown".
     */
    MOBILE(5, "mobile", "unknown", "mobile");

    private final int value;
    private final String typeLabel;
    private final String subtypeLabel;
    private final String description;

    NetworkType(int value, String typeLabel, String subtypeLabel, String description) {
        this.value = value;
        this.typeLabel = typeLabel;
        this.subtypeLabel = subtypeLabel;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public String getSubtypeLabel() {
        return subtypeLabel;
    }

    public String getDescription() {
        return description;
    }
}
