/*
 * Kinds of pair message; PAIR is the only constant.
 */
package app.network;

public enum PairType {
    PAIR
}
