// Stand-in for the consent SDK's consent information and its forms. No consent service can be
// reached here, so its plain answers are: the information update succeeds, no form is required,
// ads may be requested, privacy options are not required. A form is dismissed at once with no
// error. Only a test's own call of setState gives another state. Results are posted to the main
// thread, as the SDK's arrive after a network round trip.
package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public interface OnUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public interface OnFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private static final ConsentInformation INSTANCE = new ConsentInformation();
    private static boolean formRequired;
    private static boolean canRequestAds = true;
    private static boolean privacyOptionsRequired;
    private static FormError updateError;
    private static FormError formError;

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    /** For tests only. */
    public static void setState(boolean formRequired, boolean canRequestAds,
            boolean privacyOptionsRequired, FormError updateError, FormError formError) {
        ConsentInformation.formRequired = formRequired;
        ConsentInformation.canRequestAds = canRequestAds;
        ConsentInformation.privacyOptionsRequired = privacyOptionsRequired;
        ConsentInformation.updateError = updateError;
        ConsentInformation.formError = formError;
    }

    public void requestConsentInfoUpdate(Activity activity, OnUpdateSuccessListener onSuccess,
            OnUpdateFailureListener onFailure) {
        FormError error = updateError;
        post(() -> {
            if (error != null) {
                onFailure.onConsentInfoUpdateFailure(error);
            } else {
                onSuccess.onConsentInfoUpdateSuccess();
            }
        });
    }

    public boolean isConsentFormRequired() {
        return formRequired;
    }

    public boolean canRequestAds() {
        return canRequestAds;
    }

    public boolean isPrivacyOptionsRequired() {
        return privacyOptionsRequired;
    }

    public void showConsentForm(Activity activity, OnFormDismissedListener listener) {
        FormError error = formError;
        post(() -> listener.onConsentFormDismissed(error));
    }

    public void showPrivacyOptionsForm(Activity activity, OnFormDismissedListener listener) {
        showConsentForm(activity, listener);
    }

    private static void post(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }
}
