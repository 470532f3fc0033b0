/*
 * Runs the sign-in library's screens under Robolectric against a local sign-in server whose
 * address goes into the oauth.server property. up starts the server, initializes
 * AccountApplication and NeroOAuth, and logs out, because the account store survives between
 * tests. A sign-in opens LoginActivity, follows the OAuthActivity it starts, and feeds the page's
 * WebViewClient a redirect URL. It then loops the main looper until the screen finishes. One test
 * signs in, keeps the account through the profile check and signs out; the other shows that an
 * error or an unknown code leaves nobody signed in.
 */
package com.obtazo.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.obtazo.oauth.activity.LoginActivity;
import com.obtazo.oauth.activity.OAuthActivity;
import com.obtazo.oauth.activity.ProfileActivity;
import com.obtazo.oauth.activity.SignOutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import standin.VendorSignIn;

/** The README's caller's part signs in against the sign-in stand-in; the profile keeps the account, sign-out clears it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private VendorSignIn server;

    @Before
    public void up() throws Exception {
        server = new VendorSignIn("YOUR_CLIENT_SECRET", "Ada Lovelace", "ada@example.com");
        // Port 0 lets the server take any free port, which address() then reports; the property is
        // set before the library is initialized.
        server.start(0);
        System.setProperty("oauth.server", server.address());
        // The README's example, up to starting LoginActivity (openSignIn)
        AccountApplication.getInstance().init(RuntimeEnvironment.getApplication());
        // The redirects fed to the page later begin with this same base URL.
        NeroOAuth.getInstance().init("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "http://localhost:8989");
        // The account store is a singleton that outlives a test: begin signed out.
        AccountApplication.getInstance().setLogout();
    }

    @After
    public void down() {
        server.stop();
        System.clearProperty("oauth.server");
    }

    private static OAuthActivity openSignIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity only hands over to OAuthActivity; replaying the intent it started gives
        // OAuthActivity whatever extras LoginActivity set.
        return Robolectric.buildActivity(OAuthActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static WebView page(Activity screen) {
        return screen.findViewById(R.id.webView);
    }

    /** The page's WebView reaches the url (the redirect back to the app) and the screen closes. */
    private static void redirect(Activity screen, String url) throws Exception {
        // A hand-built WebResourceRequest, marked as a main-frame redirect, is given straight to
        // the page's client as the WebView would pass it on navigation; the client decides whether
        // the URL ends the flow.
        shadowOf(page(screen)).getWebViewClient().shouldOverrideUrlLoading(page(screen), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
        waitFinishing(screen);
    }

    private static void waitFinishing(Activity screen) throws Exception {
        // A 20 s deadline turns a flow that never finishes into a failure instead of a hung test;
        // each pass idles the main looper so posted results run, then sleeps so background
        // requests progress.
        long end = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void codeFromTheServerSignsInProfileKeepsItSignOutClearsIt() throws Exception {
        OAuthActivity signIn = openSignIn();
        // The authorize URL is requested directly with redirects turned off, so the server's
        // Location header, carrying the code it issued, can be handed to the page as if the
        // browser had followed it.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page(signIn)).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        redirect(signIn, authorize.getHeaderField("Location"));
        AccountApplication account = AccountApplication.getInstance();
        assertTrue(account.isLogin());
        assertEquals("Ada Lovelace", account.getAccountName());
        assertEquals("ada@example.com", account.getEmail());
        assertFalse(account.isRemoveAds());
        // Both the account and the library's limitation info must report no ad removal for this
        // account.
        assertFalse(NeroOAuth.getInstance().getLimitationsInfo().getFuncValues().getRemoveAdsInfo().isValue());

        // Leaving the profile checks the account with the server.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.onBackPressed();
        // Waiting for the profile to finish makes sure the server check has completed before
        // isLogin is read.
        waitFinishing(profile);
        assertTrue(account.isLogin());

        NeroOAuth.getInstance().logoutThroughWeb(profile);
        // logoutThroughWeb starts SignOutActivity; its intent is replayed, and the page's final
        // redirect, whose state is the client id, completes the sign-out.
        SignOutActivity signOut = Robolectric.buildActivity(SignOutActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        redirect(signOut, "http://localhost:8989?state=YOUR_CLIENT_ID");
        assertFalse(account.isLogin());
        assertEquals("", account.getEmail());
    }

    @Test
    public void anErrorOrACodeTheServerNeverIssuedSignsNobodyIn() throws Exception {
        redirect(openSignIn(), "http://localhost:8989?error=access_denied");
        // A code the server never issued is refused, so the screen still closes but isLogin stays
        // false after both attempts.
        redirect(openSignIn(), "http://localhost:8989?code=never-issued");
        assertFalse(AccountApplication.getInstance().isLogin());
    }
}
