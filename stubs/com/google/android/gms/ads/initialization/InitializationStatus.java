/* Stand-in for Google Mobile Ads' InitializationStatus (an ad service: a plain stand-in). */
package com.google.android.gms.ads.initialization;

/**
 * Empty here, where the real status gives getAdapterStatusMap.
 */
public interface InitializationStatus {}
