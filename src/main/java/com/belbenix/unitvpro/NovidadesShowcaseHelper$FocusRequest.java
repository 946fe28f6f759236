package com.belbenix.unitvpro;

/** Outer of NovidadesShowcaseHelper$1$1: what the posted focus request captured. */
final class NovidadesShowcaseHelper$1 {
}
