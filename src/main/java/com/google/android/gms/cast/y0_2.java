/*
 * Declares a final class in the cast package with no fields or methods.
 */
package com.google.android.gms.cast;

public final class y0_2 {
}
