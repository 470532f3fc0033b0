/*
 * Describes one cloud provider's OAuth setup: client credentials, endpoint URLs, redirect parts
 * and scopes. It also reads profile fields out of a userinfo JSON object and decides whether a URI
 * is this provider's callback and whether an AuthResult should be refreshed.
 * OAuthUtils.matchesRedirectUri reads the redirect URI and the scheme, host and path parts to
 * recognise callbacks.
 */
package cloud.brimeza;

import android.net.Uri;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface AuthProvider {

    CloudProvider getProvider();

    String getClientId();

    String getClientSecret();

    String getAuthUrl();

    String getTokenUrl();

    String getUserInfoUrl();

    String getRevokeUrl();

    String getRedirectUri();

    String getScheme();

    String getHost();

    String getPath();

    List<String> getScopes();

    Map<String, String> getExtraParams();

    String getNickname(JSONObject json);

    String getUsername(JSONObject json);

    String getProfileUrl(JSONObject json);

    String getCoverUrl(JSONObject json);

    boolean isEmailVerified(JSONObject json);

    String getEmail(JSONObject json);

    String getName(JSONObject json);

    String getGivenName(JSONObject json);

    boolean isAuthCallback(Uri uri);

    boolean shouldRefresh(AuthResult auth);

    String getUserId(JSONObject json);

    String getFamilyName(JSONObject json);

    String getPictureUrl(JSONObject json);

    String getLocale(JSONObject json);

    /** Whether the account carries all that identifies the user (the userinfo has been read). */
    boolean hasCompleteIdentity(AuthResult account);

}
