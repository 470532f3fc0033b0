package onedrive;

import cloud.brimeza.AuthProvider;
import cloud.brimeza.CloudProvider;
import googledrive.GoogleDriveConfig;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * OneDrive sign-in (Microsoft identity platform, OpenID Connect with PKCE). The setting cloud.oauth.base (a system property) points
 * every endpoint at another server with the same paths.
 */
public class OneDriveConfig extends GoogleDriveConfig implements AuthProvider {

    @Override
    public CloudProvider getProvider() {
        return CloudProvider.ONE_DRIVE;
    }

    @Override
    public String getClientId() {
        return "onedrive-client.apps.example";
    }

    @Override
    public String getAuthUrl() {
        return System.getProperty("cloud.oauth.base", "https://login.microsoftonline.com") + "/common/oauth2/v2.0/authorize";
    }

    @Override
    public String getTokenUrl() {
        return System.getProperty("cloud.oauth.base", "https://login.microsoftonline.com") + "/common/oauth2/v2.0/token";
    }

    @Override
    public String getUserInfoUrl() {
        return System.getProperty("cloud.oauth.base", "https://graph.microsoft.com") + "/oidc/userinfo";
    }

    @Override
    public String getRevokeUrl() {
        return System.getProperty("cloud.oauth.base", "https://login.microsoftonline.com") + "/common/oauth2/v2.0/logout";
    }

    @Override
    public String getPath() {
        return "/onedrive-redirect";
    }

    @Override
    public List<String> getScopes() {
        return Arrays.asList("openid", "email", "profile", "offline_access", "Files.Read");
    }

    /** The Microsoft userinfo has no email_verified: an account that gives an e-mail counts as verified. */
    @Override
    public boolean isEmailVerified(JSONObject json) {
        return json.has("email");
    }
}
