/*
 * Link kinds, each with a label that getDescription returns; Unknown, Radiochannel and EPPS have
 * Russian labels, and WIFI is labelled WiFi.
 */
package kros.common.enums;

public enum LinkStatus {
    Unknown("Неопределен"),
    Ethernet("Ethernet"),
    GPRS("GPRS"),
    CSD("CSD"),
    SMS("SMS"),
    Radiochannel("Радиоканал"),
    EPPS("ЕППС"),
    WIFI("WiFi");

    private final String description;

    LinkStatus(String desc) {
        description = desc;
    }

    public String getDescription() {
        return description;
    }
}
