/*
 * The four phases a connection can be in, from idle to disconnected.
 */
package app.audio;

public enum ConnectionState {
  Idle,
  Accepting,
  Connected,
  Disconnected
}
