/*
 * Failure kinds for socket errors; ordinals are stored in receiver info reports.
 */
package app.audio;

public enum  ErrorType {
  Ok,
  Unknown,
  SelfNetworkDown,
  TargetClosed,
  TargetNetworkDown
}
