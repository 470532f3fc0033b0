/*
 * Holds one provider's validated OAuth settings and builds the authorization request URI from
 * them. The package-visible constructor maps a CloudProvider to its AuthProvider, and the private
 * constructor copies and checks each required value. Any empty required value throws
 * IllegalArgumentException, so a constructed instance has a client id, a redirect URI, all three
 * endpoints and at least one scope. OAuthClient reads the token and UserInfo endpoints, the client
 * credentials and the provider object from it.
 */
package cloud.brimeza;

import android.net.Uri;
import android.text.TextUtils;

import googledrive.GoogleDriveConfig;
import onedrive.OneDriveConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class OAuthConfig {

  private final AuthProvider provider;
  private final String clientId;
  private final Uri redirectUri;
  private final Uri authorizationEndpoint;
  private final Uri tokenEndpoint;
  private final Uri userInfoEndpoint;
  private final String clientSecret;
  /**
   * Scopes without duplicates, in the provider's order; the list cannot be modified.
   */
  private final List scopes;

  OAuthConfig(CloudProvider cloudProvider) {
    this(createProvider(cloudProvider));
  }

  private static AuthProvider createProvider(final CloudProvider provider) {
    switch (provider) {
      case GOOGLE_DRIVE:
        return new GoogleDriveConfig();

      case ONE_DRIVE:
        return new OneDriveConfig();

      default:
        throw new IllegalArgumentException("Unsupported cloud provider: " + provider);
    }
  }

  /**
   * Builds a new provider object on each call, so redirects can be matched without an OAuthConfig
   * instance.
   */
  static boolean matchesRedirect(final CloudProvider provider, final Uri uri) {
    return createProvider(provider).isAuthCallback(uri);
  }

  /**
   * Example: [files, email, files] yields [files, email]. A null or empty list, or any empty
   * entry, throws.
   */
  private static List validateScopes(final List scopes) {
    if (scopes == null || scopes.isEmpty()) {
      throw new IllegalArgumentException("scopes must not be empty");
    }
    final List normalizedScopes = new ArrayList(scopes.size());
    for (final String scope : (List<String>) scopes) {
      if (TextUtils.isEmpty(scope)) {
        throw new IllegalArgumentException("scope must not be empty");
      }
      if (!normalizedScopes.contains(scope)) {
        normalizedScopes.add(scope);
      }
    }
    return Collections.unmodifiableList(normalizedScopes);
  }

  /**
   * Scopes are joined with single spaces. The S256 method tells the provider that codeChallenge is
   * the SHA-256 hash of the verifier later sent by exchangeAuthorizationCode.
   */
  Uri buildAuthorizationUri(final String state, final String codeChallenge) {
    final Uri.Builder builder = authorizationEndpoint.buildUpon()
        .appendQueryParameter("client_id", clientId)
        .appendQueryParameter("redirect_uri", redirectUri.toString())
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("scope", TextUtils.join(" ", scopes))
        .appendQueryParameter("state", state)
        .appendQueryParameter("code_challenge", codeChallenge)
        .appendQueryParameter("code_challenge_method", "S256");

    // Google-specific offline access settings.
    if (getProvider() == CloudProvider.GOOGLE_DRIVE) {
      builder.appendQueryParameter("access_type", "offline")
          .appendQueryParameter("include_granted_scopes", "false");
    }

    // Provider-specific extra parameters, followed by the prompt that asks the user for consent.
    for (final Map.Entry<String, String> parameter : provider.getExtraParams()
        .entrySet()) {
      builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
    }
    // prompt=consent is appended after the extra parameters and is added to every authorization
    // request.
    builder.appendQueryParameter("prompt", "consent");
    return builder.build();
  }

  private OAuthConfig(AuthProvider provider) {
    this.provider = provider;
    this.clientId = requireNonEmpty(provider.getClientId(), "clientId");
    // The client secret is optional and not validated here; OAuthClient sends it only when it is
    // non-empty.
    this.clientSecret = provider.getClientSecret();
    this.redirectUri = Uri.parse(requireNonEmpty(provider.getRedirectUri(), "redirectUri"));
    this.authorizationEndpoint = Uri.parse(
        requireNonEmpty(provider.getAuthUrl(), "authorizationEndpoint"));
    this.tokenEndpoint = Uri.parse(requireNonEmpty(provider.getTokenUrl(), "tokenEndpoint"));
    this.userInfoEndpoint = Uri.parse(
        requireNonEmpty(provider.getUserInfoUrl(), "userInfoEndpoint"));
    this.scopes = validateScopes(provider.getScopes());
  }

  private static String requireNonEmpty(final String value, final String name) {
    if (TextUtils.isEmpty(value)) {
      throw new IllegalArgumentException(name + " must not be empty");
    }
    return value;
  }

  String getClientId() {
    return clientId;
  }

  String getClientSecret() {
    return clientSecret;
  }

  CloudProvider getProvider() {
    return provider.getProvider();
  }

  AuthProvider getProviderConfig() {
    return provider;
  }

  Uri getRedirectUri() {
    return redirectUri;
  }

  List getScopes() {
    return scopes;
  }

  Uri getTokenUri() {
    return tokenEndpoint;
  }

  Uri getUserInfoUri() {
    return userInfoEndpoint;
  }

  boolean isRedirectUri(final Uri uri) {
    return provider.isAuthCallback(uri);
  }
}
