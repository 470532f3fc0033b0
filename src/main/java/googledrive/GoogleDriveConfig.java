/*
 * Supplies the settings an OAuth sign-in flow reads for Google Drive: endpoint addresses, redirect
 * parts and scopes, plus readers that pull profile fields out of the userinfo JSON. Every endpoint
 * address is built by endpoint, so one system property swaps the server while keeping each path.
 * The redirect URI is put together from getScheme and getPath, and isAuthCallback hands the match
 * against it to OAuthUtils. shouldRefresh and hasCompleteIdentity judge a stored AuthResult.
 */
package googledrive;

import android.net.Uri;

import cloud.brimeza.AuthProvider;
import cloud.brimeza.AuthResult;
import cloud.brimeza.CloudProvider;
import cloud.brimeza.OAuthUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Google Drive sign-in (OpenID Connect with PKCE). The setting cloud.oauth.base (a system property) points
 * every endpoint at another server with the same paths.
 */
public class GoogleDriveConfig implements AuthProvider {

    /**
     * The property is read on every call, not cached, so setting it takes effect on the next URL
     * asked for; with the property set to a base B, getTokenUrl gives B followed by "/token".
     */
    static String endpoint(String defaultBase, String path) {
        return System.getProperty("cloud.oauth.base", defaultBase) + path;
    }

    @Override
    public CloudProvider getProvider() {
        return CloudProvider.GOOGLE_DRIVE;
    }

    @Override
    public String getClientId() {
        return "google-drive-client.apps.example";
    }

    @Override
    public String getClientSecret() {
        return "";
    }

    @Override
    public String getAuthUrl() {
        return endpoint("https://accounts.google.com", "/o/oauth2/v2/auth");
    }

    @Override
    public String getTokenUrl() {
        return endpoint("https://oauth2.googleapis.com", "/token");
    }

    @Override
    public String getUserInfoUrl() {
        return endpoint("https://openidconnect.googleapis.com", "/v1/userinfo");
    }

    @Override
    public String getRevokeUrl() {
        return endpoint("https://oauth2.googleapis.com", "/revoke");
    }

    /**
     * Built from the overridable getScheme and getPath, so a subclass that changes either changes
     * the redirect too; with no host part the result is the scheme, a colon, then the path,
     * matching the null getHost.
     */
    @Override
    public String getRedirectUri() {
        return getScheme() + ":" + getPath();
    }

    @Override
    public String getScheme() {
        return "com.obtazo.swiftlink.mirror";
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getPath() {
        return "/oauth2redirect";
    }

    @Override
    public List<String> getScopes() {
        return Arrays.asList("openid", "email", "profile", "https://www.googleapis.com/auth/drive.readonly");
    }

    @Override
    public Map<String, String> getExtraParams() {
        return Collections.emptyMap();
    }

    /**
     * optString with a null fallback makes an absent "name" key come back as null rather than an
     * empty string; the other readers below work the same way.
     */
    @Override
    public String getNickname(JSONObject json) {
        return json.optString("name", null);
    }

    @Override
    public String getUsername(JSONObject json) {
        return json.optString("email", null);
    }

    @Override
    public String getProfileUrl(JSONObject json) {
        return json.optString("picture", null);
    }

    @Override
    public String getCoverUrl(JSONObject json) {
        return null;
    }

    /**
     * An absent "email_verified" key counts as not verified.
     */
    @Override
    public boolean isEmailVerified(JSONObject json) {
        return json.optBoolean("email_verified", false);
    }

    @Override
    public String getEmail(JSONObject json) {
        return json.optString("email", null);
    }

    @Override
    public String getName(JSONObject json) {
        return json.optString("name", null);
    }

    @Override
    public String getGivenName(JSONObject json) {
        return json.optString("given_name", null);
    }

    @Override
    public String getUserId(JSONObject json) {
        return json.optString("sub", null);
    }

    @Override
    public String getFamilyName(JSONObject json) {
        return json.optString("family_name", null);
    }

    @Override
    public String getPictureUrl(JSONObject json) {
        return json.optString("picture", null);
    }

    @Override
    public String getLocale(JSONObject json) {
        return json.optString("locale", null);
    }

    @Override
    public boolean isAuthCallback(Uri uri) {
        // Whether a redirect belongs to this provider is decided by OAuthUtils from the scheme,
        // host and path given here.
        return OAuthUtils.matchesRedirectUri(this, uri);
    }

    /** Refreshed a minute before it expires. */
    @Override
    public boolean shouldRefresh(AuthResult auth) {
        // Both sides are epoch milliseconds: expiry 59,000 ms away gives 59,000 < 60,000, so true;
        // 61,000 ms away gives false; an already expired token gives a negative difference and is
        // refreshed too.
        return auth.getExpiresAt() - System.currentTimeMillis() < 60_000L;
    }

    /** The user id and the e-mail come from the userinfo. */
    @Override
    public boolean hasCompleteIdentity(AuthResult account) {
        // A null account, or a user id or e-mail that is null or empty, counts as incomplete; both
        // fields must be present.
        return account != null && account.getUserId() != null && !account.getUserId().isEmpty()
                && account.getEmail() != null && !account.getEmail().isEmpty();
    }
}
