// Stand-in for the ad SDK's initialisation status.
package com.google.android.gms.ads.initialization;

/**
 * An empty class here, unlike the SDK's interface, which reports each adapter's status.
 */
public class InitializationStatus {
}
