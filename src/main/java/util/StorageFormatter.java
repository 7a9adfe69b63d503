/*
 * Turns byte counts into one-decimal text in binary units, and reads the data partition's free and
 * total bytes.
 */
package util;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

/**
 * Sizes as short text, and the free and total bytes of the data partition.
 */
public class StorageFormatter {
    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    /** For example 512 B, 1.5 KB, 23.4 MB or 1.2 GB, in steps of 1024. */
    public String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes / 1024.0;
        int unit = 0;
        // Stops at TB, so larger values stay in TB: 2048 TB prints as 2048.0 TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * A new StatFs on each call, so every read reflects the partition at that moment.
     */
    public long getFreeBytes() {
        return new StatFs(Environment.getDataDirectory().getPath()).getFreeBytes();
    }

    public long getTotalBytes() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }
}
