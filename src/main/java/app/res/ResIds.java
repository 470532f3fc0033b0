/*
 * Holds one compile-time int constant.
 */
package app.res;

public abstract class ResIds {

    public static final int dialogBackgroundId = 2131231046;
}
