/*
 * Deprecated marker interface with no members.
 */
package com.google.android.gms.cast;

@Deprecated
public interface c_2 {

}
