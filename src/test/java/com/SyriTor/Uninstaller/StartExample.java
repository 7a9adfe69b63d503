/*
 * Builds a fake device under Robolectric and prints what the app's main screen shows for it.
 * setUpDevice registers four packages with real APK files, storage stats for one of them and the
 * size of the data partition. launch then brings the launcher activity up, starts the service it
 * requested by hand, and runs the main looper's queue. setUpDevice runs first, so all of this
 * exists before the activity is created.
 */
package com.SyriTor.Uninstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part of a start: apps on the device, a data partition, the launcher activity and the
 * service it asks for. Prints what the main screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * 86,400,000 ms. The 24L makes the product a long, so 400 * DAY (34,560,000,000) does not
     * overflow int.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The APK is a real file in the cache directory, sized to apkBytes by setLength without
     * writing any content, so its length can be read through sourceDir. storageUuid is the default
     * volume, which is the key setUpDevice files storage stats under.
     */
    static void install(String packageName, String label, long installTime, long apkBytes, boolean system)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(apkBytes);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Puts three user apps and one system app on the device and gives /data 64 GiB, 20 GiB free.
     * The system reports the storage of Weather alone: 40 MiB of code and 8 MiB of data.
     */
    static void setUpDevice() throws Exception {
        // Install times are offsets from now, so each app is always 30, 2, 10 or 400 days old
        // whenever the test runs.
        long now = System.currentTimeMillis();
        install("com.example.notes", "Notes", now - 30 * DAY, 3_400_000, false);
        install("com.example.camera", "Camera Plus", now - 2 * DAY, 25_000_000, false);
        install("com.example.weather", "Weather", now - 10 * DAY, 700_000, false);
        install("com.android.settings", "Settings", now - 400 * DAY, 9_000_000, true);
        // Only Weather gets StorageStats (codeBytes 40 × 1,048,576 = 41,943,040). The shadow holds
        // none for the other packages.
        StorageStats stats = new StorageStats();
        stats.codeBytes = 40 * 1024 * 1024;
        stats.dataBytes = 8 * 1024 * 1024;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(StorageStatsManager.class))
                .addStorageStats(StorageManager.UUID_DEFAULT, "com.example.weather", Process.myUserHandle(), stats);
        // ShadowStatFs counts in 4096-byte blocks: 16,777,216 × 4096 = 64 GiB in total, and
        // 5,242,880 × 4096 = 20 GiB both free and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16_777_216, 5_242_880, 5_242_880);
    }

    /** Launches the launcher activity and starts the service it asked for. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Robolectric only records startService calls. This takes the first recorded intent and
        // drives onCreate and onStartCommand itself, with flags 0 and start id 1. Any later start
        // is not run.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(ServiceClass.class, service).create().startCommand(0, 1);
        }
        // Runs callbacks posted to the main thread, such as those of the ad and consent stubs,
        // before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        setUpDevice();
        MainActivity activity = launch().get();
        System.out.println("== Main screen ==");
        System.out.println(text(activity, R.id.storage_size));
        System.out.println(text(activity, R.id.app_totalcount) + "    " + text(activity, R.id.app_selectedcount));
        ListView list = activity.findViewById(R.id.main_applist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no view to recycle, so every item
            // prints, on screen or not.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(String.join(" | ", text(row, R.id.list_app_name), text(row, R.id.list_app_package_name),
                    text(row, R.id.list_app_date), text(row, R.id.list_app_size)));
        }
        System.out.println("[" + text(activity, R.id.main_uninstall) + "]");
    }

    /**
     * A missing id gives a NullPointerException, and a view that is not a TextView gives a
     * ClassCastException.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
