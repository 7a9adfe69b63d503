/*
 * Keeps a package-removed receiver registered for exactly the lifetime of the service and offers
 * no binding, as onBind returns null.
 */
package com.SyriTor.Uninstaller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Started by MainActivity. While it runs, each removed package is handed to the main screen, which
 * drops its row and records it in the history. The removal that is part of an update is skipped.
 */
public class ServiceClass extends Service {
    private final BroadcastReceiver removedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_REPLACING is true for the removal half of an update; the false default treats
            // a missing extra as a real removal.
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // For data package:com.example.weather the scheme-specific part is
                // com.example.weather, the bare package name passed on.
                MainActivity.updateSelectionText(intent.getData().getSchemeSpecificPart());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // Paired with unregisterReceiver in onDestroy. The package scheme is needed because these
        // broadcasts carry package: data URIs, and a filter without a scheme would not match them.
        registerReceiver(removedReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(removedReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
