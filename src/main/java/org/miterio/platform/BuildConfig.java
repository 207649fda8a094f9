package org.miterio.platform;

public final class BuildConfig {
    public static final boolean ADS_PRODUCTION = false;
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "adtest";
    public static final String LIBRARY_PACKAGE_NAME = "org.miterio.platform";
    public static final String PRODUCTION_INTERSTITIAL_UNIT = "";
    public static final String PRODUCTION_POLICY_SHA256 = "";
    public static final String PRODUCTION_UNIT = "";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
