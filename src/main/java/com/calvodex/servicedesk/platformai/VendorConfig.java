/*
 * Immutable pair of a vendor's prefix and display name; the constructor is package-private, so
 * VendorConfigFactory builds them from vendor rows.
 */
package com.calvodex.servicedesk.platformai;

/**
 * A platform AI vendor the help desk can use (a PlatformAIVendor row).
 */
public class VendorConfig {
    private final String prefix;
    private final String name;

    VendorConfig(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    /** The short name used in modes and history, e.g. "local". */
    public String getPrefix() {
        return prefix;
    }

    public String getRegisteredVendorName() {
        return name;
    }
}
