/*
 * Declares two plain constants, Client and Browser, with no fields or methods.
 */
package app.mirror;

public enum PeerType {
   Client, Browser
}
