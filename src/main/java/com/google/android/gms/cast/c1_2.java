/*
 * Final class with no members.
 */
package com.google.android.gms.cast;

public final class c1_2 {

}
