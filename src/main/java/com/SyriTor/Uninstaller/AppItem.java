/*
 * Holds the data of one listed app, together with the filter that chooses which installed apps
 * become rows and the orderings that sort those rows.
 */
package com.SyriTor.Uninstaller;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.util.Comparator;

/**
 * One row of the app list. installDate holds the install date as yyyy-MM-dd, so comparing the text
 * orders by date, and sizeText holds the size text shown in the row.
 */
public class AppItem {
    public Drawable icon;
    public String label;
    public String packageName;
    public String installDate;
    public String sizeText;
    /**
     * The byte count that SIZE_ORDER compares; sizeText is only its display form.
     */
    public long size;
    public boolean selected;

    /**
     * USER_APP_FILTER needs no refresh work, because accept reads nothing but the flags it is
     * given.
     */
    public interface AppFilter {
        void refresh();

        boolean accept(ApplicationInfo info);
    }

    /** Apps the user installed, and system apps the user has updated. */
    public static final AppFilter USER_APP_FILTER = new AppFilter() {
        @Override
        public void refresh() {
        }

        @Override
        public boolean accept(ApplicationInfo info) {
            // An app without the system flag always passes, and a system app passes only if it
            // also has the updated flag: flags 0 passes, FLAG_SYSTEM alone fails, and both flags
            // together pass.
            return (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        }
    };

    /**
     * Case is ignored, so "alpha" sorts before "Beta", although a plain compareTo would put the
     * capital B first.
     */
    public static final Comparator<AppItem> LABEL_ORDER =
            (a, b) -> a.label.compareToIgnoreCase(b.label);

    /** Smallest first. */
    public static final Comparator<AppItem> SIZE_ORDER = (a, b) -> Long.compare(a.size, b.size);

    /** Oldest install first. */
    public static final Comparator<AppItem> INSTALL_DATE_ORDER =
            (a, b) -> a.installDate.compareTo(b.installDate);
}
