/*
 * Gates rewarded and interstitial ads for a Godot Android game behind an explicit configuration
 * call and a User Messaging Platform consent check, and reports every result as a string signal. A
 * configure call decides whether ads are allowed at all and which ad units are used.
 * refresh_consent then obtains consent and may show a form, and permitted() combines those
 * results. The preload methods initialize MobileAds once, load an ad and cache it for 55 minutes,
 * and the show methods hand each cached ad out once. Public entry points post their work to the UI
 * thread with runOnUiThread.
 */
package org.miterio.platform;

import android.os.Bundle;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

public final class HwmAds extends GodotPlugin {
    private static final String TEST_UNIT = "ca-app-pub-3940256099942544/5224354917";
    private static final String TEST_INTERSTITIAL_UNIT = "ca-app-pub-3940256099942544/1033173712";
    /**
     * ready and destroyed gate publish() and are volatile because lifecycle callbacks write them
     * while posted work reads them.
     */
    private volatile boolean ready;
    private volatile boolean destroyed;
    /**
     * Written only by the two configure methods; while false, permitted() is false and every load
     * or show is refused.
     */
    private boolean configured;
    private boolean initialized;
    /**
     * Shared by the rewarded and interstitial paths so MobileAds.initialize is started only once
     * while a call is still pending.
     */
    private boolean initializing;
    /**
     * Stays false until refresh_consent has requested consent information, and privacy_options
     * needs it to be true.
     */
    private boolean consentAttempted;
    private boolean consentSucceeded;
    private boolean loading;
    private boolean showing;
    /**
     * Set by the reward listener during a show and read when the ad is dismissed to pick Earned or
     * Dismissed.
     */
    private boolean earned;
    /**
     * True while a consent update or form is open, so permitted() refuses ads until the user has
     * finished.
     */
    private boolean refreshing;
    private ConsentInformation consent;
    private String adUnit;
    private String interstitialUnit;
    private InterstitialAd interstitialAd;
    private boolean interstitialLoading;
    private boolean interstitialShowing;
    private long interstitialLoadedAt;
    private RewardedAd loadedAd;
    /**
     * elapsedRealtime stamp of the cached rewarded ad; the ad counts as fresh for 3,300,000 ms,
     * which is 55 minutes.
     */
    private long loadedAt;
    /**
     * Cached JSON text, volatile because get_consent_state returns it directly without posting to
     * the UI thread.
     */
    private volatile String consentState;

    public HwmAds(Godot godot) {
        super(godot);
        adUnit = TEST_UNIT;
        interstitialUnit = TEST_INTERSTITIAL_UNIT;
        // Reports that ads cannot be requested until configuration and consent succeed.
        consentState =
                "{\"can_request_ads\":false,"
                        + "\"privacy_options_required\":false,"
                        + "\"analytics_allowed\":false,"
                        + "\"error_code\":\"disabled\"}";
    }

    @Override
    public String getPluginName() {
        return "HwmAds";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return Set.of(
                new SignalInfo("consent_state", String.class),
                new SignalInfo("availability", String.class),
                new SignalInfo("ad_outcome", String.class),
                new SignalInfo("ad_lifecycle", String.class),
                new SignalInfo("interstitial", String.class));
    }

    @Override
    public void onGodotSetupCompleted() {
        ready = true;
    }

    /**
     * Signals are dropped before Godot setup completes and after destroy, so callbacks that arrive
     * late emit nothing.
     */
    private void publish(String signal, String value) {
        if (!ready || destroyed) return;
        emitSignal(signal, value);
    }

    /**
     * All five conditions must hold; for example, configured with consent succeeded but a privacy
     * form still open gives false because refreshing is true.
     */
    private boolean permitted() {
        return configured && consentSucceeded && !refreshing
                && consent != null && consent.canRequestAds();
    }

    /**
     * Rebuilds the cached JSON and emits it; if building the JSON throws, it emits availability
     * Unavailable and leaves the old cached text in place.
     */
    private void consentState(String error) {
        try {
            JSONObject value = new JSONObject();
            value.put("can_request_ads", permitted());
            // Reported only after a consent request has been made, so this stays false before
            // refresh_consent runs.
            value.put(
                    "privacy_options_required",
                    consentAttempted && consent != null
                            && consent.getPrivacyOptionsRequirementStatus()
                                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
            value.put("analytics_allowed", false);
            value.put("error_code", error);
            consentState = value.toString();
            publish("consent_state", consentState);
        } catch (Exception thrown) {
            publish("availability", "Unavailable");
        }
    }

    @UsedByGodot
    public String get_consent_state() {
        return consentState;
    }

    @UsedByGodot
    public void configure_test_ads(boolean enabled, boolean eligibleAudience) {
        runOnUiThread(() -> {
            if (destroyed) return;
            // Needs a debug build, so in a release build this call always leaves ads disabled; it
            // also resets both units to the test units.
            configured = BuildConfig.DEBUG && enabled && eligibleAudience;
            adUnit = TEST_UNIT;
            interstitialUnit = TEST_INTERSTITIAL_UNIT;
            if (!configured) {
                loadedAd = null;
                consentState("disabled");
                publish("availability", "Disabled");
            }
        });
    }

    @UsedByGodot
    public String get_production_policy_hash() {
        // A release build exposes the hash from the build config so the caller can pass it back to
        // configure_production_ads.
        return BuildConfig.DEBUG ? "" : BuildConfig.PRODUCTION_POLICY_SHA256;
    }

    @UsedByGodot
    public void configure_production_ads(String policyHash, boolean enabled) {
        runOnUiThread(() -> {
            if (destroyed) return;
            // All four must hold: a debug build never qualifies, and String.equals makes a null or
            // different hash fail.
            boolean reviewedProduction = !BuildConfig.DEBUG
                    && BuildConfig.ADS_PRODUCTION
                    && enabled
                    && BuildConfig.PRODUCTION_POLICY_SHA256.equals(policyHash);
            configured = reviewedProduction;
            // Units are cleared when not in production, and loadInterstitial refuses an empty
            // unit.
            adUnit = reviewedProduction ? BuildConfig.PRODUCTION_UNIT : "";
            interstitialUnit = reviewedProduction
                    ? BuildConfig.PRODUCTION_INTERSTITIAL_UNIT : "";
            if (!configured) {
                loadedAd = null;
                consentState("disabled");
                publish("availability", "Disabled");
            }
        });
    }

    @UsedByGodot
    public void refresh_consent() {
        runOnUiThread(() -> {
            if (destroyed) return;
            // The checks run in order: a disabled plugin republishes disabled, an update already
            // in flight is ignored, and an earlier success only republishes state. A new request
            // is made only after a failure or on first use.
            if (!configured) {
                consentState("disabled");
                return;
            }
            if (refreshing) return;
            if (consentSucceeded) {
                consentState("");
                return;
            }
            // These flags are set before the asynchronous request so that permitted() is false and
            // preloads are refused until the result arrives.
            consentAttempted = true;
            consentSucceeded = false;
            refreshing = true;
            loadedAd = null;
            consent = UserMessagingPlatform.getConsentInformation(getContext());
            ConsentRequestParameters parameters =
                    new ConsentRequestParameters.Builder().build();
            consent.requestConsentInfoUpdate(
                    getActivity(),
                    parameters,
                    () -> {
                        if (destroyed) return;
                        // Emitted even when no form turns out to be required; the form callback
                        // still runs and emits ConsentClosed.
                        publish("ad_lifecycle", "ConsentShowing");
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                getActivity(),
                                formError -> {
                                    if (destroyed) return;
                                    refreshing = false;
                                    // A null formError means success; any error leaves consent
                                    // unsucceeded, so the next refresh_consent asks again.
                                    consentSucceeded = formError == null;
                                    consentState(formError == null ? "" : "consent_unavailable");
                                    publish("ad_lifecycle", "ConsentClosed");
                                });
                    },
                    updateError -> {
                        if (destroyed) return;
                        refreshing = false;
                        consentSucceeded = false;
                        consentState("consent_unavailable");
                        publish("ad_lifecycle", "ConsentClosed");
                    });
        });
    }

    @UsedByGodot
    public void privacy_options() {
        runOnUiThread(() -> {
            // The form opens only after consent information has been obtained with status
            // REQUIRED, and never during a consent update or a rewarded show.
            if (destroyed || !consentAttempted || consent == null
                    || refreshing || showing || consent.getPrivacyOptionsRequirementStatus()
                            != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                consentState("privacy_options_unavailable");
                return;
            }
            refreshing = true;
            // Ads loaded under the previous choice are discarded before the user can change it.
            loadedAd = null;
            interstitialAd = null;
            publish("ad_lifecycle", "ConsentShowing");
            UserMessagingPlatform.showPrivacyOptionsForm(
                    getActivity(),
                    formError -> {
                        if (destroyed) return;
                        refreshing = false;
                        // Both caches are cleared again on close, so no ad stored while the form
                        // was open carries over to the new choice.
                        loadedAd = null;
                        interstitialAd = null;
                        consentSucceeded = formError == null;
                        consentState(formError == null ? "" : "consent_unavailable");
                        publish("ad_lifecycle", "ConsentClosed");
                    });
        });
    }

    @UsedByGodot
    public void preload_rewarded() {
        runOnUiThread(this::preload);
    }

    /**
     * Apart from the initialize path, each branch emits one availability status, which tells the
     * caller why nothing was loaded.
     */
    private void preload() {
        if (destroyed) return;
        if (!permitted()) {
            publish("availability", "ConsentRequired");
            return;
        }
        // A pending MobileAds initialization is reported as Loading, just like an ad request in
        // flight.
        if (showing || loading || initializing) {
            publish("availability", "Loading");
            return;
        }
        // Example: an ad loaded 54 minutes ago is 3,240,000 ms old, so Available is emitted; at 55
        // minutes it is discarded and reloaded.
        if (loadedAd != null && SystemClock.elapsedRealtime() - loadedAt < 3_300_000L) {
            publish("availability", "Available");
            return;
        }
        loadedAd = null;
        // The first call only starts initialization; the completion is posted back to the UI
        // thread and calls preload again to do the actual load.
        if (!initialized) {
            initializing = true;
            MobileAds.initialize(
                    getContext(),
                    status -> runOnUiThread(
                            () -> {
                                // initialized becomes true whatever status is reported, so
                                // initialization is not retried.
                                initializing = false;
                                initialized = true;
                                if (!destroyed) preload();
                            }));
            return;
        }
        loading = true;
        publish("availability", "Loading");
        Bundle privacyExtras = new Bundle();
        // Every request carries the npa extra with value 1, on both the rewarded and the
        // interstitial paths.
        privacyExtras.putString("npa", "1");
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, privacyExtras)
                .build();
        RewardedAd.load(
                getContext(),
                adUnit,
                request,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        loading = false;
                        // loading is cleared first so a later preload can retry; the ad is
                        // discarded if consent was withdrawn or a form opened during the load.
                        if (destroyed || !permitted()) return;
                        loadedAd = ad;
                        loadedAt = SystemClock.elapsedRealtime();
                        publish("availability", "Available");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loading = false;
                        loadedAd = null;
                        publish(
                                "availability",
                                error.getCode() == AdRequest.ERROR_CODE_NO_FILL
                                        ? "NoFill" : "Unavailable");
                    }
                });
    }

    @UsedByGodot
    public void show_rewarded(String opaqueCustomData) {
        runOnUiThread(() -> {
            if (destroyed) return;
            // The custom data must match in full, with 32 to 128 letters, digits, underscores or
            // hyphens; a 31-character value is rejected with ad_outcome Unavailable.
            if (!permitted() || showing || loadedAd == null
                    || SystemClock.elapsedRealtime() - loadedAt >= 3_300_000L
                    || opaqueCustomData == null
                    || !opaqueCustomData.matches("[A-Za-z0-9_-]{32,128}")) {
                publish("ad_outcome", "Unavailable");
                return;
            }
            // The ad is removed from the cache before it is shown, so each loaded ad is shown at
            // most once and a new preload is needed afterwards.
            RewardedAd ad = loadedAd;
            loadedAd = null;
            showing = true;
            // Reset so that a reward earned in an earlier show cannot turn this dismissal into
            // Earned.
            earned = false;
            ad.setServerSideVerificationOptions(
                    new ServerSideVerificationOptions.Builder()
                            .setCustomData(opaqueCustomData)
                            .build());
            ad.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdImpression() { publish("ad_lifecycle", "Impression"); }
                        @Override
                        public void onAdShowedFullScreenContent() { publish("ad_lifecycle", "Showing"); }
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            complete(earned ? "Earned" : "Dismissed");
                        }
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError error) {
                            complete("Failed");
                        }
                    });
            // The reward listener only sets the flag; the outcome is emitted later, on dismissal.
            ad.show(getActivity(), reward -> earned = true);
        });
    }

    @UsedByGodot
    public void preload_interstitial() {
        runOnUiThread(this::loadInterstitial);
    }

    /** Loads an interstitial ad when ads are permitted and no fresh one is held. */
    private void loadInterstitial() {
        // This path emits no signals, so a refused or failed interstitial load stays silent.
        if (destroyed || !permitted() || interstitialUnit == null || interstitialUnit.isEmpty()
                || interstitialLoading || interstitialShowing) {
            return;
        }
        if (interstitialAd != null
                && SystemClock.elapsedRealtime() - interstitialLoadedAt < 3_300_000L) {
            return;
        }
        if (!initialized) {
            // When the rewarded path has already started initialization, this returns without
            // scheduling anything, and that pending initialization calls back only preload.
            if (!initializing) {
                initializing = true;
                MobileAds.initialize(
                        getContext(),
                        status -> runOnUiThread(
                                () -> {
                                    initializing = false;
                                    initialized = true;
                                    if (!destroyed) loadInterstitial();
                                }));
            }
            return;
        }
        interstitialLoading = true;
        Bundle privacyExtras = new Bundle();
        privacyExtras.putString("npa", "1");
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, privacyExtras)
                .build();
        InterstitialAd.load(
                getContext(),
                interstitialUnit,
                request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialLoading = false;
                        // A result that arrives after consent was withdrawn or during a form is
                        // dropped, the same as on the rewarded path.
                        if (destroyed || !permitted()) return;
                        interstitialAd = ad;
                        interstitialLoadedAt = SystemClock.elapsedRealtime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        interstitialLoading = false;
                        interstitialAd = null;
                    }
                });
    }

    @UsedByGodot
    public void show_interstitial() {
        runOnUiThread(() -> {
            if (destroyed) return;
            // A rewarded show in progress also blocks interstitials; each refusal starts a load so
            // that a later call can succeed.
            if (!permitted() || showing || interstitialShowing || interstitialAd == null
                    || SystemClock.elapsedRealtime() - interstitialLoadedAt >= 3_300_000L) {
                publish("interstitial", "Unavailable");
                loadInterstitial();
                return;
            }
            InterstitialAd ad = interstitialAd;
            interstitialAd = null;
            // While true, loadInterstitial is refused and further shows report Unavailable, until
            // the ad is dismissed or fails to show.
            interstitialShowing = true;
            ad.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            interstitialShowing = false;
                            publish("interstitial", "Dismissed");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError error) {
                            interstitialShowing = false;
                            publish("interstitial", "Failed");
                        }
                    });
            ad.show(getActivity());
        });
    }

    /**
     * The showing guard lets only the first dismissed or failed callback emit an outcome, followed
     * by a single Closed.
     */
    private void complete(String outcome) {
        if (!showing) return;
        showing = false;
        publish("ad_outcome", outcome);
        publish("ad_lifecycle", "Closed");
    }

    @Override
    public void onMainDestroy() {
        // Posted tasks and SDK callbacks check destroyed and return, and publish drops anything
        // that is still emitted.
        destroyed = true;
        ready = false;
        loadedAd = null;
        interstitialAd = null;
    }
}
