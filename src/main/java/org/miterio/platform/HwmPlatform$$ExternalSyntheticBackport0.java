/*
 * Declares an empty public final class with no members of its own.
 */
package org.miterio.platform;

public final class HwmPlatform$$ExternalSyntheticBackport0 {}
