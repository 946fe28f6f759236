package com.belbenix.unitvpro;

/** Outer of NovidadesShowcaseHelper$2$1: what the posted focus request captured. */
final class NovidadesShowcaseHelper$2 {
}
