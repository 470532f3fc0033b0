/*
 * Performs the OAuth token exchange, token refresh and UserInfo requests for a configured
 * provider, running each HTTP call on an executor and reporting through a Callback. The three
 * request methods build a form body or headers, then hand a Request and a ResponseHandler to
 * submit. submit schedules deliver, which performs the call, screens out results with no usable
 * HTTP response and passes the rest to the handler. The handler parses the JSON into a Token or
 * UserInfo. The volatile closed flag, set by cancel, is read on the worker threads so that submit
 * and deliver drop callbacks once cancellation has begun.
 */
package cloud.brimeza;

import app.filetransfer.NetRequestResult;
import app.filetransfer.ResponseResult;
import app.filetransfer.NetRequestUtil;

import com.obtazo.swiftlink.mirror.http.ContentType;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

final class OAuthClient {

  private static final Logger logger = Logger.getLogger("OAuthApiClient");

  // --- Constructor ---------------------------------------------------------------------------

  private final OAuthConfig config;
  /**
   * Runs every network call. The default constructor supplies two worker threads, so at most two
   * requests run at once. Responses handled in deliver are reported to the callback on these
   * threads.
   */
  private final ExecutorService executor;
  /**
   * Set by cancel and read from worker threads; it is volatile so submit and deliver see the
   * change without locking.
   */
  private volatile boolean closed;

  OAuthClient(OAuthConfig config) {
    this(config, Executors.newFixedThreadPool(2));
  }

  OAuthClient(OAuthConfig config, ExecutorService executor) {
    this.config = config;
    this.executor = executor;
  }

  /**
   * onSuccess receives a Token from the two token methods and a UserInfo from fetchUserInfo.
   * onError receives a short machine-readable code plus a human-readable description.
   */
  interface Callback<T> {
    void onSuccess(T response);

    void onError(String error, String errorDescription);
  }

  // --- Public API ----------------------------------------------------------------------------

  void exchangeAuthorizationCode(String authorizationCode, String codeVerifier, OAuthConfig config,
      Callback callback) {
    // Exceptions while building the request, such as a null parameter value failing URL encoding,
    // are logged and reported to the callback.
    try {
      final StringBuilder body = new StringBuilder();
      appendEncodedParam(body, "code", authorizationCode);
      appendEncodedParam(body, "client_id", config.getClientId());
      appendEncodedParam(body, "redirect_uri", config.getRedirectUri().toString());
      appendEncodedParam(body, "grant_type", "authorization_code");
      // This must be the PKCE verifier whose S256 challenge went into the authorization URI,
      // otherwise the provider rejects the exchange.
      appendEncodedParam(body, "code_verifier", codeVerifier);
      // client_secret is only sent when the provider configures one.
      if (!isEmpty(config.getClientSecret())) {
        appendEncodedParam(body, "client_secret", config.getClientSecret());
      }
      // No fallback refresh token is passed, so the resulting Token holds a refresh token only if
      // the provider returns one.
      requestToken(config.getTokenUri().toString(), body.toString(), null, "token_exchange_failed",
          callback);
    } catch (Exception e) {
      logger.error("Exception on exchangeAuthorizationCode, ex = " + e.getMessage());
      callback.onError("token_exchange_failed", messageOf(e, "OAuth token request failed"));
    }
  }

  void refreshAccessToken(String clientId, String clientSecret, String refreshToken,
      Callback callback) {
    try {
      // Checked before any request, so an absent token fails at once on the caller's thread
      // instead of being sent to the provider.
      if (isEmpty(refreshToken)) {
        callback.onError("missing_refresh_token",
            "Refresh token is missing; unable to refresh the access token");
        return;
      }
      final StringBuilder body = new StringBuilder();
      appendEncodedParam(body, "client_id", clientId);
      appendEncodedParam(body, "refresh_token", refreshToken);
      appendEncodedParam(body, "grant_type", "refresh_token");
      // client_secret is only sent when one is given.
      if (!isEmpty(clientSecret)) {
        appendEncodedParam(body, "client_secret", clientSecret);
      }
      // The refresh token being sent doubles as the fallback, so if the provider omits
      // refresh_token in its reply the caller keeps the old one.
      requestToken(config.getTokenUri().toString(), body.toString(), refreshToken,
          "token_refresh_failed", callback);
    } catch (Exception e) {
      logger.error("Exception on refreshAccessToken, ex = " + e.getMessage());
    }
  }

  void fetchUserInfo(String accessToken, Callback callback) {
    try {
      // A new map is built on each call, because the Authorization header added next belongs to
      // this access token only.
      final Map headers = jsonHeaders();
      headers.put("Authorization", "Bearer " + accessToken);

      final String uri = config.getUserInfoUri().toString();
      submit(() -> getJson(uri, headers), "UserInfo request", "userinfo_network_error",
          "Unable to request account UserInfo", callback, new ResponseHandler() {
        @Override
        public void onResponse(final NetRequestResult result) {
          final int statusCode = result.serverResponse.code;
          // Status is checked before the body is read, so a 401 with an empty body still maps to
          // invalid_access_token rather than empty_userinfo_response.
          if (!isSuccess(result)) {
            callback.onError(
                statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ? "invalid_access_token"
                    : "userinfo_request_failed", "UserInfo request failed with HTTP " + statusCode);
            return;
          }
          try {
            final String responseBody = extractBody(result, "empty_userinfo_response");
            callback.onSuccess(parseUserInfo(responseBody, config.getProviderConfig()));
          } catch (OAuthException e) {
            callback.onError(e.getErrorCode(), e.getMessage());
          } catch (JSONException e) {
            callback.onError("userinfo_json_invalid",
                messageOf(e, "UserInfo response is not valid JSON"));
          }
        }
      });
    } catch (Exception e) {
      logger.error("Exception on fetchUserInfo, ex = " + e.getMessage());
    }
  }

  /**
   * closed is set before shutdownNow so that worker threads being interrupted or finishing at that
   * moment see it and drop their callbacks. The executor stays shut down, so later requests are
   * rejected and, with closed set, report nothing.
   */
  void cancel() {
    closed = true;
    executor.shutdownNow();
  }

  // --- Implementation ------------------------------------------------------------------------

  private void requestToken(final String tokenUri, final String body,
      final String fallbackRefreshToken, final String networkError,
      final Callback callback) {
    final Map headers = defaultHeaders();

    // Transport failures use the generic network_error code. networkError is only the fallback
    // code for HTTP error responses whose JSON lacks an error field.
    submit(() -> postForm(tokenUri, body, headers), "OAuth token request", "network_error",
        "OAuth token request failed", callback, new ResponseHandler() {
      @Override
      public void onResponse(final NetRequestResult result) {
        try {
          // The body is read before the status is checked, so an error response with no body
          // reports empty_token_response instead of its HTTP status.
          final String responseBody = extractBody(result, "empty_token_response");
          final int statusCode = result.serverResponse.code;
          if (!isSuccess(result)) {
            final ErrorInfo errorInfo = parseTokenError(statusCode, responseBody, networkError);
            callback.onError(ErrorInfo.getError(errorInfo),
                ErrorInfo.getErrorDescription(errorInfo));
            return;
          }
          callback.onSuccess(parseToken(responseBody, fallbackRefreshToken));
        } catch (OAuthException e) {
          callback.onError(e.getErrorCode(), e.getMessage());
        } catch (JSONException e) {
          callback.onError("token_json_invalid",
              messageOf(e, "OAuth token response is not valid JSON"));
        }
      }
    });
  }

  /**
   * Wraps the call in deliver on the executor. If the executor refuses the task, the error goes to
   * the callback on the caller's thread. After cancel the refusal is expected and nothing is
   * reported.
   */
  private void submit(final Request request, final String operation, final String errorCode,
      final String fallback, final Callback callback, final ResponseHandler success) {
    try {
      executor.execute(() -> deliver(request, operation, callback, errorCode, fallback, success));
    } catch (final RejectedExecutionException e) {
      if (!closed) {
        logger.warn(operation + " could not be scheduled", e);
        callback.onError(errorCode, messageOf(e, fallback));
      }
    }
  }

  private void deliver(final Request request, final String operation, final Callback callback,
      final String errorCode, final String fallback, final ResponseHandler success) {
    // closed is checked both before and after the blocking call, so work that was queued or in
    // flight when cancel ran does not reach the callback.
    if (closed) {
      return;
    }
    NetRequestResult result;
    try {
      result = request.perform();
    } catch (Exception e) {
      if (!closed) {
        logger.warn(operation + " failed", e);
        callback.onError(errorCode, messageOf(e, fallback));
      }
      return;
    }
    if (closed) {
      return;
    }
    // Only results without a usable HTTP response end here. HTTP error statuses go on to the
    // handler, which maps them to request-specific error codes.
    if (isFailure(result)) {
      final String message = describeFailure(result, fallback);
      logger.warn(operation + " failed: " + message);
      callback.onError(errorCode, message);
    } else {
      success.onResponse(result);
    }
  }

  // --- Helpers -------------------------------------------------------------------------------

  private static NetRequestResult postForm(String tokenUri, String body, Map header) {
    return NetRequestUtil.postString(tokenUri, header, body, ContentType.App_Urlencoded, 1, false, false);
  }

  private static NetRequestResult getJson(String uri, Map headers) {
    return NetRequestUtil.requestGet(uri, headers, 1, false, false);
  }

  /**
   * Example: status 400 with body {"error":"invalid_grant"} gives error invalid_grant and
   * description "HTTP 400: OAuth token request failed". A non-JSON body falls back to
   * fallbackError with a description in the same form.
   */
  private static ErrorInfo parseTokenError(int statusCode, String body, String fallbackError) {
    try {
      final JSONObject json = new JSONObject(body);
      final String error = json.optString("error", fallbackError);
      final String description = json.optString("error_description", "OAuth token request failed");
      return new ErrorInfo(error, "HTTP " + statusCode + ": " + description);
    } catch (JSONException invalidJson) {
      logger.warn("OAuth token error response is not valid JSON", invalidJson);
      return new ErrorInfo(fallbackError, "HTTP " + statusCode + ": OAuth token request failed");
    }
  }

  private static Token parseToken(final String body, final String fallbackRefreshToken)
      throws OAuthException, JSONException {
    final JSONObject json = new JSONObject(body);
    final String accessToken = json.optString("access_token", null);
    if (isEmpty(accessToken)) {
      throw new OAuthException("missing_access_token",
          "Token response does not contain access_token");
    }
    // A missing, zero or negative expires_in is rejected rather than treated as never expiring; -1
    // is the default when the field is absent.
    final long expiresInSeconds = json.optLong("expires_in", -1L);
    if (expiresInSeconds <= 0) {
      throw new OAuthException("invalid_expires_in",
          "Token response contains an invalid expires_in value");
    }
    final long now = System.currentTimeMillis();
    // Keeps the millisecond sum below from overflowing: now + expiresInSeconds * 1000 must stay
    // within Long.MAX_VALUE. For expires_in 3600, the token expires 3,600,000 ms after now.
    if (expiresInSeconds > (Long.MAX_VALUE - now) / 1000L) {
      throw new OAuthException("invalid_expires_in",
          "Token response expires_in value is too large");
    }
    final String refreshToken = json.optString("refresh_token", null);
    // An empty refresh_token counts as absent, so the fallback passed by refreshAccessToken is
    // kept.
    final String resolvedRefreshToken =
        isEmpty(refreshToken) ? fallbackRefreshToken : refreshToken;
    return new Token(accessToken, resolvedRefreshToken, now + expiresInSeconds * 1_000L,
        json.optString("scope", null));
  }

  private static UserInfo parseUserInfo(final String body, final AuthProvider provider)
      throws OAuthException, JSONException {
    final JSONObject json = new JSONObject(body);
    // The provider object decides which JSON fields hold each attribute. Only the user id is
    // required; the other values are passed through as the provider returns them.
    final CloudProvider configProvider = provider.getProvider();
    final String userId = provider.getUserId(json);
    if (isEmpty(userId)) {
      throw new OAuthException("missing_user_id",
          configProvider.getDisplayName() + " UserInfo response does not contain a user identifier");
    }
    return new UserInfo(userId, provider.getEmail(json), provider.isEmailVerified(json),
        provider.getName(json), provider.getGivenName(json), provider.getFamilyName(json),
        provider.getPictureUrl(json), provider.getLocale(json));
  }

  private static String extractBody(final NetRequestResult result, final String emptyCode)
      throws OAuthException {
    // Falls back to rawResponse when the result field is empty. Only when both are empty is the
    // response treated as having no body.
    String body = result.serverResponse.result;
    if (isEmpty(body)) {
      body = result.serverResponse.rawResponse;
    }
    if (isEmpty(body)) {
      throw new OAuthException(emptyCode, "OAuth provider response body is empty");
    }
    return body;
  }

  private static boolean isFailure(final NetRequestResult result) {
    // A result fails here only when it or its response object is null, or when a net or general
    // status other than OK coincides with code 0 and no body. Example: netError "timeout" with
    // code 0 and empty bodies fails, but the same error with code 500 goes on to the handler.
    return result == null || result.serverResponse == null || (
        (!hasOkStatus(result) || !hasOkGeneralStatus(result))
            && result.serverResponse.code == 0 && isEmpty(result.serverResponse.result) && isEmpty(
            result.serverResponse.rawResponse));
  }

  private static boolean isSuccess(final NetRequestResult result) {
    return isSuccessful(result);
  }

  private static boolean isSuccessful(final NetRequestResult result) {
    final int statusCode = result.serverResponse.code;
    // Status 0 counts as success along with any 2xx code, provided both status fields are null or
    // read OK. Example: 204 with netError "OK" succeeds, while 302 does not.
    return (statusCode == 0 || statusCode >= HttpURLConnection.HTTP_OK
        && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) && hasOkStatus(
        result) && hasOkGeneralStatus(result);
  }

  private static boolean hasOkStatus(final NetRequestResult result) {
    // String.valueOf lets netError be any object type. Its text must read OK, ignoring case and
    // surrounding spaces.
    return result.netError == null || "Ok".equalsIgnoreCase(String.valueOf(result.netError).trim());
  }

  private static boolean hasOkGeneralStatus(final NetRequestResult result) {
    return result.generalError == null || "OK".equalsIgnoreCase(
        String.valueOf(result.generalError).trim());
  }

  private static String describeFailure(final NetRequestResult result,
      final String fallback) {
    if (result == null) {
      return fallback;
    }
    // Example: netError "timeout" with no general error and a null message gives the fallback
    // followed by " (network=timeout)". When there is nothing to report, only the fallback is
    // returned.
    final StringBuilder details = new StringBuilder();
    appendParam(details, "network", result.netError);
    appendParam(details, "general", result.generalError);
    final ResponseResult response = result.serverResponse;
    if (response != null) {
      appendParam(details, "message", response.message);
    }
    return details.length() == 0 ? fallback : fallback + " (" + details + ")";
  }

  private static void appendParam(StringBuilder builder, final String name, final Object value) {
    if (value == null || isEmpty(String.valueOf(value))) {
      return;
    }
    if (builder.length() > 0) {
      builder.append(", ");
    }
    builder.append(name).append('=').append(value);
  }

  private static void appendEncodedParam(StringBuilder builder, final String name,
      final String value) {
    if (builder.length() > 0) {
      builder.append('&');
    }
    builder.append(urlEncode(name)).append('=').append(urlEncode(value));
  }

  private static String urlEncode(final String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      throw new IllegalStateException("UTF-8 is not supported", e);
    }
  }

  private static Map defaultHeaders() {
    final Map headers = new HashMap();
    headers.put("Accept", "application/json");
    // This content type matches the form body that appendEncodedParam builds for the token
    // endpoint.
    headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    return headers;
  }

  private static Map jsonHeaders() {
    final Map headers = new HashMap();
    headers.put("Accept", "application/json");
    return headers;
  }

  private static boolean isEmpty(final String value) {
    return value == null || value.isEmpty();
  }

  private static String messageOf(final Exception e, final String fallback) {
    return e.getMessage() == null ? fallback : e.getMessage();
  }

  static final class Token {

    private final String accessToken;
    private final String refreshToken;
    /**
     * Absolute expiry time in epoch milliseconds, computed in parseToken from expires_in.
     */
    private final long expiresAt;
    private final String scope;

    private Token(String accessToken, String refreshToken, long expiresAt, String scope) {
      this.accessToken = accessToken;
      this.refreshToken = refreshToken;
      this.expiresAt = expiresAt;
      this.scope = scope;
    }

    String getAccessToken() {
      return accessToken;
    }

    String getRefreshToken() {
      return refreshToken;
    }

    long getExpiresAt() {
      return expiresAt;
    }

    /**
     * Splits the space-separated scope string, dropping duplicates but keeping first-seen order.
     * Example: " files  email files" gives [files, email]. A null or blank scope returns a new
     * list copied from defaultScopes.
     */
    List scopesOrDefault(final List defaultScopes) {
      if (scope == null || scope.trim().isEmpty()) {
        return new ArrayList(defaultScopes);
      }
      final LinkedHashSet result = new LinkedHashSet();
      for (final String value : scope.trim().split("\\s+")) {
        if (!value.isEmpty()) {
          result.add(value);
        }
      }
      return new ArrayList(result);
    }
  }

  private static final class ErrorInfo {

    private final String error;
    private final String errorDescription;

    private ErrorInfo(String error, String errorDescription) {
      this.error = error;
      this.errorDescription = errorDescription;
    }

    static String getError(ErrorInfo errorInfo) {
      return errorInfo.error;
    }

    static String getErrorDescription(ErrorInfo errorInfo) {
      return errorInfo.errorDescription;
    }
  }

  static final class UserInfo {

    private final String userId;
    private final String email;
    private final boolean emailVerified;
    private final String name;
    private final String givenName;
    private final String familyName;
    private final String pictureUrl;
    private final String locale;

    private UserInfo(String userId, String email, boolean emailVerified, String name,
        String givenName, String familyName, String pictureUrl, String locale) {
      this.userId = userId;
      this.email = email;
      this.emailVerified = emailVerified;
      this.name = name;
      this.givenName = givenName;
      this.familyName = familyName;
      this.pictureUrl = pictureUrl;
      this.locale = locale;
    }

    String getUserId() {
      return userId;
    }

    String getEmail() {
      return email;
    }

    boolean isEmailVerified() {
      return emailVerified;
    }

    String getName() {
      return name;
    }

    String getGivenName() {
      return givenName;
    }

    String getFamilyName() {
      return familyName;
    }

    String getPictureUrl() {
      return pictureUrl;
    }

    String getLocale() {
      return locale;
    }
  }

  /**
   * Separates the blocking HTTP call from deliver, which wraps it with the closed checks and
   * exception handling.
   */
  private interface Request {
    NetRequestResult perform();
  }

  private interface ResponseHandler {
    void onResponse(NetRequestResult result);
  }

  /**
   * Carries an error code that the response handlers pass to Callback.onError along with the
   * message.
   */
  private static final class OAuthException extends Exception {

    private final String errorCode;

    private OAuthException(final String errorCode, final String message) {
      super(message);
      this.errorCode = errorCode;
    }

    static String getErrorCode(OAuthException oAuthException) {
      return oAuthException.errorCode;
    }

    private String getErrorCode() {
      return errorCode;
    }
  }
}
