/*
 * Declares an empty public final class with no fields or methods.
 */
package org.miterio.platform;

public final class HwmMenuAccessibility$$ExternalSyntheticBackport0 {}
