/*
 * Lists device model identifiers and exposes their constant names as a string set, built once when
 * the enum class initializes.
 */
package kros.common.enums;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public enum ConfiguratorDevices {
    J1429,
    J1431,
    J1433,
    J1831,
    J1833,
    J1931,
    J1933,
    J2021,
    J2028,
    J2029,
    J2081,
    J2082,
    J2083,
    J2084,
    J2403,
    J2413,
    J2443,
    J2444,
    J2445,
    J2463,
    J6422,
    J6423,
    S2081,
    S2413,
    S2813,
    S2814,
    S2818,
    S2819,
    S2082;
    /**
     * Filled by the static block below; enum constants are created first, then this field, then
     * the block, so every constant name gets added.
     */
    private static final Set<String> devices = new HashSet<String>();

    static {
        EnumSet<ConfiguratorDevices> all = EnumSet.allOf(
                ConfiguratorDevices.class);
        all.forEach((cd) -> {
            devices.add(cd.toString());
        });
    }

    /**
     * Returns the shared set itself, so contains("J2081") is true, and any change a caller makes
     * stays for everyone.
     */
    public static Set<String> getDevices() {
        return devices;
    }
}
