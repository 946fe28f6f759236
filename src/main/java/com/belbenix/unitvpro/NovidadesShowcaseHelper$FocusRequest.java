package com.belbenix.unitvpro;

/** Outer of NovidadesShowcaseHelper$FocusRequestRunnable: what the posted focus request captured. */
final class NovidadesShowcaseHelper$FocusRequest {
}
