/*
 * Adds one throwable to another's suppressed list, calling Throwable.addSuppressed directly on
 * KitKat or newer and deferring to the superclass otherwise. The platform version is read once, by
 * reflection, into a static field when the nested class loads.
 */
package app.util;

import android.os.Build;

import checks.ParameterChecks;

import platform.PlatformSupport;

public class ThrowableSuppressor extends PlatformSupport {
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        ParameterChecks.requireNonNull(cause, "cause");
        ParameterChecks.requireNonNull(exception, "exception");
        if (isAtLeastSdk(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    public final boolean isAtLeastSdk(int minSdk) {
        Integer sdkVersion = ThrowableSuppressor.SdkInfo.sdkVersion;
        // An unknown version counts as meeting any minimum. With a known version of 18 and a
        // KitKat (19) minimum this is false, so the superclass path runs.
        return sdkVersion == null || sdkVersion.intValue() >= minSdk;
    }


    public static final class SdkInfo {

        public static final SdkInfo INSTANCE = new SdkInfo();
        public static final Integer sdkVersion;

        static {
            Integer version = null;
            try {
                // Reflection lets this run where the Build class is absent, and any failure here
                // just leaves the version unknown.
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (obj instanceof Integer) {
                    version = (Integer) obj;
                }
            } catch (Throwable throwable) {
                version = null;
            }
            // Only a positive version number is kept
            if (version != null && version.intValue() <= 0) {
                version = null;
            }
            sdkVersion = version;
        }
    }
}
