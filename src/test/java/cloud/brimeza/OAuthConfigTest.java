/*
 * Checks OAuthConfig for each CloudProvider without any network traffic. It covers the
 * authorization URI's path and query, the token and user-info endpoints, and which redirect URIs
 * count as a provider's own. The cloud.oauth.base property points the GOOGLE_DRIVE endpoints
 * checked here at a local base. clearSetting removes the property after each test, so the redirect
 * test runs with the default configuration.
 */
package cloud.brimeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sign-in request of each cloud provider: endpoints, client, PKCE and the redirect it accepts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OAuthConfigTest {

    @After
    public void clearSetting() {
        System.clearProperty("cloud.oauth.base");
    }

    @Test
    public void buildsPkceAuthorizationRequestOnTheConfiguredServer() {
        System.setProperty("cloud.oauth.base", "http://127.0.0.1:8765");
        OAuthConfig google = new OAuthConfig(CloudProvider.GOOGLE_DRIVE);
        Uri uri = google.buildAuthorizationUri("state-1", "challenge-1");
        // Clearing the query leaves only base plus path, so the path is compared on its own and
        // each query parameter is checked separately below.
        assertEquals("http://127.0.0.1:8765/o/oauth2/v2/auth", uri.buildUpon().clearQuery().build().toString());
        assertEquals(google.getClientId(), uri.getQueryParameter("client_id"));
        assertEquals("code", uri.getQueryParameter("response_type"));
        assertEquals("challenge-1", uri.getQueryParameter("code_challenge"));
        // S256 tells the server the challenge is a SHA-256 of the PKCE verifier; the test only
        // checks that the method and challenge are passed through unchanged.
        assertEquals("S256", uri.getQueryParameter("code_challenge_method"));
        assertEquals("state-1", uri.getQueryParameter("state"));
        assertEquals("offline", uri.getQueryParameter("access_type"));
        assertEquals("consent", uri.getQueryParameter("prompt"));
        assertEquals("http://127.0.0.1:8765/token", google.getTokenUri().toString());
        assertEquals("http://127.0.0.1:8765/v1/userinfo", google.getUserInfoUri().toString());

        OAuthConfig oneDrive = new OAuthConfig(CloudProvider.ONE_DRIVE);
        Uri oneDriveUri = oneDrive.buildAuthorizationUri("state-2", "challenge-2");
        // access_type is added for GOOGLE_DRIVE but not for ONE_DRIVE, where getQueryParameter
        // returns null because the parameter is absent.
        assertNull(oneDriveUri.getQueryParameter("access_type"));
        assertTrue(oneDrive.getTokenUri().toString().endsWith("/common/oauth2/v2.0/token"));
    }

    @Test
    public void acceptsOnlyItsOwnRedirect() {
        OAuthConfig google = new OAuthConfig(CloudProvider.GOOGLE_DRIVE);
        assertTrue(google.isRedirectUri(Uri.parse(google.getRedirectUri() + "?code=abc&state=s")));
        assertFalse(google.isRedirectUri(Uri.parse("com.obtazo.swiftlink.mirror:/onedrive-redirect?code=abc")));
        // matchesRedirect is the static form taking the provider explicitly; the URI that
        // GOOGLE_DRIVE's config refuses above is accepted for ONE_DRIVE.
        assertTrue(OAuthConfig.matchesRedirect(CloudProvider.ONE_DRIVE, Uri.parse("com.obtazo.swiftlink.mirror:/onedrive-redirect?code=abc")));
    }
}
