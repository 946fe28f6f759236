/*
 * An empty final class that declares no fields, constructors or methods.
 */
package com.belbenix.unitvpro;

public final class NovidadesStripHelper$$ExternalSyntheticBackport0 {
}
