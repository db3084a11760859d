package com.pelverix.phone;

/**
 * Build-time constants for the phone flavor.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.pelverix.phone";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.0";
    public static final int VERSION_CODE = 1;
    /** Orchestrator base URL; the JVM system property "orchestrator.url" points it elsewhere. */
    public static String orchestratorUrl() {
        return System.getProperty("orchestrator.url", "https://orchestrator.example");
    }
}
