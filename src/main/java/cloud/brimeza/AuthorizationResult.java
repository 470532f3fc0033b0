/*
 * Lists the outcomes an authorization attempt can report, from success to specific failure points.
 */
package cloud.brimeza;

public enum AuthorizationResult {
    Success,
    Unknown,
    OAuthExpiredOrMissing,
    AuthorizationCodeMissing,
    FailedSaveToStorage,
    FailedPrepareAuthorization,
    FailedOnResponse,
    NoBrowser,
    AuthorizationStateChanged,
    FailedOnExchangeCodeForTokens
}
