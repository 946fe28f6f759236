package com.belbenix.unitvpro;

/** Outer of NovidadesShowcaseHelper$FocusRequestCopyRunnable: what the posted focus request captured. */
final class NovidadesShowcaseHelper$FocusRequestCopy {
}
