/*
 * Checks the ad plug-in's consent, loading and showing rules by calling HwmAds as a game script
 * would and comparing the exact signal lines that HwmHost.take returns, in order. Each test gets a
 * fresh host whose startup signals start() drains, so every list holds only what the steps since
 * the previous take emitted. The helpers build the expected consent_state line and reach the
 * consented and ad-on-screen states that several tests start from.
 */
package org.miterio.platform;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.FullScreenAd;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HwmAdsTest {
    /**
     * A reward payload that show_rewarded accepts. showRewardedRules shows that both a shorter
     * string and this one with one character added are refused with Unavailable.
     */
    private static final String DATA = "player-0001-abcdefghijklmnopqrstuvwxyz";
    private static final String SHOWING = "HwmAds.ad_lifecycle ConsentShowing";
    private static final String CLOSED = "HwmAds.ad_lifecycle ConsentClosed";
    private HwmHost host;
    private HwmAds ads;

    @Before
    public void start() throws Exception {
        host = new HwmHost().start();
        ads = host.plugin(HwmAds.class);
        host.take();
    }

    /**
     * Builds the expected consent_state line. The JSON text, key order included, must match what
     * the plug-in emits, and analytics_allowed is false in every case here.
     */
    private static String state(boolean canRequestAds, boolean privacyOptions, String error) {
        return "HwmAds.consent_state {\"can_request_ads\":" + canRequestAds + ",\"privacy_options_required\":"
                + privacyOptions + ",\"analytics_allowed\":false,\"error_code\":\"" + error + "\"}";
    }

    /**
     * Turns on test ads with both flags and refreshes consent, then discards SHOWING, the new
     * state and CLOSED, so callers start from can_request_ads true with no signals pending.
     */
    private void consented() throws Exception {
        ads.configure_test_ads(true, true);
        ads.refresh_consent();
        host.take();
    }

    /**
     * Returns the signals of showing a preloaded rewarded ad. The ad then stays on screen until
     * FullScreenAd.finishShownAd closes it, which callers use to choose the outcome.
     */
    private List<String> rewardedShown() throws Exception {
        consented();
        ads.preload_rewarded();
        host.take();
        ads.show_rewarded(DATA);
        return host.take();
    }

    @Test
    public void a1StartingSnapshotReportsDisabled() {
        assertEquals(state(false, false, "disabled"), "HwmAds.consent_state " + ads.get_consent_state());
    }

    @Test
    public void a2TestAdsNeedBothFlags() throws Exception {
        // A single flag keeps ads disabled. With both flags set, a preload before any consent
        // refresh stops at ConsentRequired instead of loading.
        ads.configure_test_ads(true, false);
        assertEquals(List.of(state(false, false, "disabled"), "HwmAds.availability Disabled"), host.take());
        ads.configure_test_ads(true, true);
        ads.preload_rewarded();
        assertEquals(List.of("HwmAds.availability ConsentRequired"), host.take());
    }

    @Test
    public void a3ProductionStaysRefusedInDebug() throws Exception {
        assertEquals("", ads.get_production_policy_hash());
        consented();
        // In a debug build, production ads stay refused even with an empty policy hash. The state
        // keeps privacy_options_required true from the earlier consent, but can_request_ads drops
        // to false, so the next preload asks for consent again.
        ads.configure_production_ads("", true);
        ads.preload_rewarded();
        assertEquals(List.of(state(false, true, "disabled"), "HwmAds.availability Disabled",
                "HwmAds.availability ConsentRequired"), host.take());
    }

    @Test
    public void a4RefreshConsent() throws Exception {
        // With nothing configured, a refresh emits only the disabled state and shows no consent
        // form.
        ads.refresh_consent();
        assertEquals(List.of(state(false, false, "disabled")), host.take());
        ads.configure_test_ads(true, true);
        ads.refresh_consent();
        assertEquals(List.of(SHOWING, state(true, true, ""), CLOSED), host.take());
    }

    @Test
    public void a5PrivacyOptionsOnlyWhenRequiredAndNothingIsOpen() throws Exception {
        ads.privacy_options();
        assertEquals(List.of(state(false, false, "privacy_options_unavailable")), host.take());
        ads.configure_test_ads(true, true);
        ads.refresh_consent();
        // privacy_options runs before the asynchronous refresh has finished, so it is refused
        // first. Only after the take has settled does the SHOWING, state, CLOSED sequence of the
        // refresh appear.
        ads.privacy_options();
        assertEquals(List.of(state(false, false, "privacy_options_unavailable"), SHOWING, state(true, true, ""),
                CLOSED), host.take());
        // Once consent has marked privacy options as required, the same call opens the form and
        // reports the state again.
        ads.privacy_options();
        assertEquals(List.of(SHOWING, state(true, true, ""), CLOSED), host.take());
    }

    @Test
    public void a6PreloadRewarded() throws Exception {
        consented();
        FullScreenAd.setNoFill(true);
        ads.preload_rewarded();
        // With no fill, a preload reports Loading and then NoFill. After filling is restored, a
        // new preload loads, and a third preload finds the ad ready and reports Available without
        // loading.
        assertEquals(List.of("HwmAds.availability Loading", "HwmAds.availability NoFill"), host.take());
        FullScreenAd.setNoFill(false);
        ads.preload_rewarded();
        assertEquals(List.of("HwmAds.availability Loading", "HwmAds.availability Available"), host.take());
        ads.preload_rewarded();
        assertEquals(List.of("HwmAds.availability Available"), host.take());
    }

    @Test
    public void preloadWaitsForConsentAndForARunningInitialization() throws Exception {
        ads.configure_test_ads(true, true);
        ads.preload_rewarded();
        assertEquals(List.of("HwmAds.availability ConsentRequired"), host.take());
        ads.refresh_consent();
        host.take();
        ads.preload_rewarded();
        // Two preloads issued while one load is running each report Loading, but only one
        // Available follows, so the second call joins the running load.
        ads.preload_rewarded();
        assertEquals(List.of("HwmAds.availability Loading", "HwmAds.availability Loading",
                "HwmAds.availability Available"), host.take());
    }

    @Test
    public void a7ShowRewardedEarnsWhenWatched() throws Exception {
        assertEquals(List.of("HwmAds.ad_lifecycle Showing", "HwmAds.ad_lifecycle Impression"), rewardedShown());
        FullScreenAd.finishShownAd(host.activity, true);
        // A watched rewarded ad emits Earned before Closed.
        assertEquals(List.of("HwmAds.ad_outcome Earned", "HwmAds.ad_lifecycle Closed"), host.take());
    }

    @Test
    public void showRewardedRules() throws Exception {
        consented();
        ads.preload_rewarded();
        host.take();
        ads.show_rewarded("too-short");
        ads.show_rewarded(DATA + "!");
        // Both payloads fail the length rules, and each gets its own Unavailable outcome.
        assertEquals(List.of("HwmAds.ad_outcome Unavailable", "HwmAds.ad_outcome Unavailable"), host.take());
        ads.show_rewarded(DATA);
        host.take();
        // While the rewarded ad is on screen, a second show is refused, privacy options are
        // refused with an error in the state, and an interstitial is refused too.
        ads.show_rewarded(DATA);
        ads.privacy_options();
        ads.show_interstitial();
        assertEquals(List.of("HwmAds.ad_outcome Unavailable", state(true, true, "privacy_options_unavailable"),
                "HwmAds.interstitial Unavailable"), host.take());
        FullScreenAd.finishShownAd(host.activity, false);
        ads.show_rewarded(DATA);
        // Closing early gives Dismissed and Closed. The ad has been used up, so the next
        // show_rewarded is Unavailable until another preload.
        assertEquals(List.of("HwmAds.ad_outcome Dismissed", "HwmAds.ad_lifecycle Closed",
                "HwmAds.ad_outcome Unavailable"), host.take());
    }

    @Test
    public void a8InterstitialShowsUntilClosed() throws Exception {
        consented();
        ads.preload_interstitial();
        host.take();
        ads.show_interstitial();
        // An interstitial emits nothing on showing; its only signal comes when it closes.
        assertEquals(List.of(), host.take());
        ads.preload_rewarded();
        host.take();
        ads.show_rewarded(DATA);
        // A rewarded show while the interstitial is on screen fails at once and is closed, and the
        // interstitial stays up.
        assertEquals(List.of("HwmAds.ad_outcome Failed", "HwmAds.ad_lifecycle Closed"), host.take());
        FullScreenAd.finishShownAd(host.activity, false);
        assertEquals(List.of("HwmAds.interstitial Dismissed"), host.take());
    }

    @Test
    public void a9NothingIsEmittedAfterDestroy() throws Exception {
        rewardedShown();
        ads.preload_interstitial();
        // After destroy, neither closing the shown ad, the pending interstitial load nor a consent
        // refresh may emit any signal.
        host.destroy();
        FullScreenAd.finishShownAd(host.activity, true);
        ads.refresh_consent();
        assertEquals(List.of(), host.take());
    }
}
