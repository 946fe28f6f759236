/*
 * Declares an empty final class with no fields or methods.
 */
package com.belbenix.unitvpro;

public final class HomeTabRotationHelper$$ExternalSyntheticBackport0 {}
