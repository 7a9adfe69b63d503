/*
 * Drives MainActivity, HistoryActivity, DialogRate and ConsentManager under Robolectric with a
 * settable ConsentInformation state. The tests check when the banner is added, how consent errors
 * and privacy-form results surface, and when the rating prompt opens. Each test sets the state,
 * builds an activity, then idles the main looper so posted callbacks run before asserting. The
 * After method puts the state back, because setState is static and the state would otherwise carry
 * into the next test.
 */
package com.SyriTor.Uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import consent.FormError;
import consent.ConsentInformation;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    static final FormError ERROR = new FormError(3, "consent service unreachable");

    @After
    public void plainAnswers() {
        // The arguments, as these tests use them, are: form required, ads allowed, privacy options
        // required, update error and form error. The reset means no form, ads allowed, no privacy
        // options and no errors.
        ConsentInformation.setState(false, true, false, null, null);
    }

    static void idle() {
        // Runs everything queued on the main looper, such as consent callbacks, so the assertions
        // see their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertHiddenBanner(Activity activity) {
        FrameLayout container = activity.findViewById(R.id.adView);
        // Exactly one AdView, still GONE here, so passing proves an ad view was added, not that an
        // ad was shown.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, container.getChildAt(0).getVisibility());
    }

    @Test
    public void bannerLoadsOnBothScreensAndAConsentErrorIsOnlyLogged() {
        // An update error while ads stay allowed: the banner is still added, and the error only
        // reaches the MainActivity log as its code, a colon and its message.
        ConsentInformation.setState(false, true, false, ERROR, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertHiddenBanner(main);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("3: consent service unreachable")));

        // The history screen adds its banner in the same way.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        assertHiddenBanner(history);
    }

    @Test
    public void noBannerWithoutConsent() {
        // Ads not allowed: no AdView is added at all, so the container stays empty.
        ConsentInformation.setState(false, false, false, null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(0, ((FrameLayout) main.findViewById(R.id.adView)).getChildCount());
    }

    @Test
    public void privacyButtonShowsTheFormAndActsOnItsResult() {
        // Privacy options are required and the form returns ERROR: the button shows, and the
        // error's message is toasted.
        ConsentInformation.setState(false, false, true, null, ERROR);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View privacy = main.findViewById(R.id.main_btn_privacy_settings);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        privacy.performClick();
        idle();
        assertEquals("consent service unreachable", ShadowToast.getTextOfLatestToast());

        // The form succeeds, but ads are still not allowed: a fixed notice is toasted and the
        // button stays visible.
        ConsentInformation.setState(false, false, true, null, null);
        privacy.performClick();
        idle();
        assertEquals("사용자가 동의를 하지 않았습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, privacy.getVisibility());

        // Once ads are allowed, the same successful form adds the banner.
        ConsentInformation.setState(false, true, true, null, null);
        privacy.performClick();
        idle();
        assertHiddenBanner(main);
    }

    @Test
    public void ratePromptOpensFromTheSixthStart() {
        // Each pass builds a fresh MainActivity in the same application, so preference state
        // carries between passes; only the sixth start opens DialogRate.
        for (int start = 1; start <= 6; start++) {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(start == 6, next != null && next.getComponent().getClassName().equals(DialogRate.class.getName()));
        }
        DialogRate later = Robolectric.buildActivity(DialogRate.class).setup().get();
        // Back does not dismiss the rating dialog; only a button does.
        later.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(later.isFinishing());
        later.findViewById(R.id.dlg_okbutton).performClick();
        assertTrue(later.isFinishing());
        android.content.SharedPreferences prefs =
                RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // The OK button resets nRateCount to 0 in MyPrefsFile; the -1 default would show if the
        // key were missing.
        assertEquals(0, prefs.getInt("nRateCount", -1));

        DialogRate rate = Robolectric.buildActivity(DialogRate.class).setup().get();
        // The rate button records bRate and opens the app's market page.
        rate.findViewById(R.id.dlg_anybutton).performClick();
        assertTrue(prefs.getBoolean("bRate", false));
        assertEquals("market://details?id=com.SyriTor.Uninstaller", shadowOf(rate).getNextStartedActivity().getDataString());

        // From here Robolectric throws when no activity can handle a started intent, so the rate
        // button takes its no-market path and toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.buildActivity(DialogRate.class).setup().get().findViewById(R.id.dlg_anybutton).performClick();
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consentManagerShowsTheFormOnlyWhenRequiredAndPassesErrors() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentManager manager = ConsentManager.getInstance(activity);
        // Starts at ERROR, so the first assertNull proves the listener was called with null.
        AtomicReference<FormError> result = new AtomicReference<>(ERROR);
        FormError formError = new FormError(1, "form dismissed");

        // No form required: null comes straight after the update, and the form error is never
        // used.
        ConsentInformation.setState(false, true, false, null, formError);
        manager.requestConsentInfo(activity, result::set);
        idle();
        assertNull(result.get());

        // Form required: the form's error comes back.
        ConsentInformation.setState(true, true, false, null, formError);
        manager.requestConsentInfo(activity, result::set);
        idle();
        assertSame(formError, result.get());

        // The update itself fails: the failure callback passes ERROR, not the form error.
        ConsentInformation.setState(true, true, false, ERROR, formError);
        manager.requestConsentInfo(activity, result::set);
        idle();
        assertSame(ERROR, result.get());

        ConsentInformation.setState(false, false, true, null, formError);
        assertTrue(manager.isPrivacyOptionsRequired());
        assertFalse(manager.canRequestAds());
        // Cleared, so the next assertSame shows that the privacy form's own error arrived.
        result.set(null);
        manager.showPrivacyOptionsForm(activity, result::set);
        idle();
        assertSame(formError, result.get());
    }
}
