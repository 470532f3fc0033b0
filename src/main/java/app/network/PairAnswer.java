/*
 * Outcome values carried by PairResult: Deny, Agree or Paired.
 */
package app.network;

public enum PairAnswer{
    Deny,
    Agree,
    Paired
}
