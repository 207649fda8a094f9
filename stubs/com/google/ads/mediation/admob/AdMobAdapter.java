/*
 * Stand-in for the AdMob mediation adapter of Google Mobile Ads (an ad service: a plain stand-in).
 * HwmAds names the class only, to tag the extras bundle of an ad request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
