/*
 * Checks that the sign-in screens open the right pages. The login tip's button starts a view
 * intent for the sign-in page. LoginActivity finishes at once and passes OAuthActivity a code
 * verifier together with its challenge. OAuthActivity's WebView then loads the authorization URL
 * carrying that challenge. SignOutActivity loads a page built from the client id passed to it.
 */
package com.obtazo.swiftlink.mirror.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.obtazo.oauth.NeroOAuth;
import com.obtazo.oauth.OAuthUtils;
import com.obtazo.oauth.activity.LoginActivity;
import com.obtazo.oauth.activity.OAuthActivity;
import com.obtazo.oauth.activity.SignOutActivity;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.LoginTipActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login tip and the web sign-in screens open and load their pages. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {

    @BeforeClass
    public static void up() throws Exception {
        AccountRig.up();
    }

    @AfterClass
    public static void down() {
        AccountRig.down();
    }

    @Test
    public void loginTipOpensTheSignInPage() {
        LoginTipActivity tip = Robolectric.buildActivity(LoginTipActivity.class).setup().get();
        tip.findViewById(R.id.login_button).performClick();
        // The shadow records the started intent instead of opening a browser, so its action and
        // data string can be checked directly.
        Intent page = shadowOf(tip).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://oauth.example/ad/oauth-android.html", page.getDataString());
    }

    @Test
    public void webSignInAsksWithACodeChallenge() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        Intent verify = shadowOf(login).getNextStartedActivity();
        assertEquals(OAuthActivity.class.getName(), verify.getComponent().getClassName());
        String challenge = verify.getStringExtra("code_challenge");
        // The challenge must equal the verifier hashed with SHA-256 and encoded as base64url,
        // which matches the S256 method the URL declares below.
        assertEquals(OAuthUtils.string2SHA256WithBASE64URL(verify.getStringExtra("code_verifier")), challenge);

        OAuthActivity page = Robolectric.buildActivity(OAuthActivity.class, verify).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The loaded URL starts at NeroOAuth.sOAuthURL with response_type=code as its first query
        // parameter and carries the same challenge.
        assertTrue(url, url.startsWith(NeroOAuth.sOAuthURL + "?response_type=code"));
        assertTrue(url, url.contains("code_challenge=" + challenge + "&code_challenge_method=S256"));

        SignOutActivity signOut = Robolectric.buildActivity(SignOutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignOutActivity.class).putExtra("client_id", "c1")).setup().get();
        // The client_id extra appears in the sign-out URL both as client_id and as state.
        assertTrue(shadowOf((WebView) signOut.findViewById(R.id.webView)).getLastLoadedUrl().contains("client_id=c1&state=c1"));
    }
}
