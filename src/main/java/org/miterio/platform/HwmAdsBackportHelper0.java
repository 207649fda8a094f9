/*
 * Declares an empty final class with no fields or methods.
 */
package org.miterio.platform;

public final class HwmAdsBackportHelper0 {
}
