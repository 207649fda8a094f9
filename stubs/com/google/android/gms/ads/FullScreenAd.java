/*
 * Stand-in for what Google Mobile Ads (an ad service: a plain stand-in) does with a full-screen
 * ad; RewardedAd and InterstitialAd extend it. Loads and shows answer asynchronously on the main
 * thread. The host plays the ad network's part with setNoFill, and the user's with finishShownAd.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Google Mobile Ads has no such shared public class, and setNoFill and finishShownAd are host
 * controls found only in these stubs.
 */
public abstract class FullScreenAd {
    private static volatile boolean noFill;
    private static final Map<Activity, FullScreenAd> onScreen = new WeakHashMap<>();
    private FullScreenContentCallback callback;
    private boolean used;

    /** The ad network's part: while true, it has no ad to give. */
    public static void setNoFill(boolean none) {
        noFill = none;
    }

    /**
     * The user's part: watches the ad on this activity's screen to its end, or closes it early.
     * Returns false when no ad is on screen.
     */
    public static boolean finishShownAd(Activity activity, boolean watched) {
        FullScreenAd ad = onScreen.remove(activity);
        if (ad == null) return false;
        if (watched) ad.onWatched();
        if (ad.callback != null) ad.callback.onAdDismissedFullScreenContent();
        return true;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Gives a new ad for a non-empty unit, unless the network has no fill. */
    protected static <A extends FullScreenAd> void load(String unit, Supplier<A> create,
            Consumer<A> loaded, Consumer<LoadAdError> failed) {
        // No network fetch happens: the ad arrives on a later main-thread turn, and only an empty
        // unit or the no-fill switch fails it.
        post(() -> {
            if (unit == null || unit.isEmpty())
                failed.accept(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: no ad unit"));
            else if (noFill)
                failed.accept(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill"));
            else
                loaded.accept(create.get());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Puts the ad on screen once; fails without a live activity or while another ad is shown. */
    protected void present(Activity activity) {
        post(() -> {
            FullScreenContentCallback current = callback;
            if (activity == null || activity.isDestroyed() || used || onScreen.containsKey(activity)) {
                if (current != null)
                    current.onAdFailedToShowFullScreenContent(new AdError(0, "The ad can't be shown"));
                return;
            }
            used = true;
            onScreen.put(activity, this);
            if (current != null) {
                current.onAdShowedFullScreenContent();
                current.onAdImpression();
            }
        });
    }

    /** Called when the user has watched the ad to its end. */
    protected void onWatched() {}
}
