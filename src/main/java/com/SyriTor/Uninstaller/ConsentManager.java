/*
 * Keeps one ConsentInformation in an app-wide singleton and turns each of its callbacks into one
 * listener call that carries a FormError or null. requestConsentInfo chains the info update and
 * the optional consent form. The other methods pass straight through to the same
 * ConsentInformation.
 */
package com.SyriTor.Uninstaller;

import android.app.Activity;
import android.content.Context;

import consent.FormError;
import consent.ConsentInformation;

/**
 * Asks the consent SDK whether ads may be shown, and shows its consent and privacy options forms.
 * One instance serves the whole app.
 */
public class ConsentManager {
    /** Receives the consent error, or null when none occurred. */
    public interface OnConsentResultListener {
        void onConsentResult(FormError error);
    }

    /**
     * Created by the first getInstance call; later calls get this same instance whatever context
     * they pass, so the first context is the one handed to ConsentInformation.getInstance.
     */
    private static ConsentManager instance;
    private final ConsentInformation consentInformation;

    private ConsentManager(Context context) {
        consentInformation = ConsentInformation.getInstance(context);
    }

    /**
     * synchronized, so two threads calling at once cannot both see null and build two instances.
     */
    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    /**
     * Updates the consent information and shows the consent form when one is required. The
     * listener gets the error of whichever step failed, or null.
     */
    public void requestConsentInfo(Activity activity, OnConsentResultListener listener) {
        // An update failure goes to the listener through the failure callback given last. After a
        // successful update, a required form passes its own result; otherwise the listener gets
        // null at once.
        consentInformation.requestConsentInfoUpdate(activity, () -> {
            if (consentInformation.isConsentFormRequired()) {
                consentInformation.showConsentForm(activity, listener::onConsentResult);
            } else {
                listener.onConsentResult(null);
            }
        }, listener::onConsentResult);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation.isPrivacyOptionsRequired();
    }

    public void showPrivacyOptionsForm(Activity activity, OnConsentResultListener listener) {
        consentInformation.showPrivacyOptionsForm(activity, listener::onConsentResult);
    }
}
