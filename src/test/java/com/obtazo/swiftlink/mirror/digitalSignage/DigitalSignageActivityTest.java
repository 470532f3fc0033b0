package com.obtazo.swiftlink.mirror.digitalSignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cloud.brimeza.AuthorizationResult;
import cloud.brimeza.CloudAuthorizationSession;
import cloud.brimeza.CloudProvider;

import standin.CloudSignIn;
import standin.SignageTv;

/** Digital signage: the cloud sign-in (PKCE through the browser, redirect back) ends with the tokens on the TV. */
@RunWith(RobolectricTestRunner.class)
public class DigitalSignageActivityTest {

    /**
     * The account email and name given here are what the test later expects to find on the TV and
     * on the screen.
     */
    private final CloudSignIn cloud = new CloudSignIn("ann@example.com", "Ann Lee");
    private final SignageTv tv = new SignageTv();

    @After
    public void stop() {
        cloud.stop();
        tv.stop();
        System.clearProperty("cloud.oauth.base");
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void signsInAndHandsTheTokensToTheTv() throws Exception {
        System.setProperty("cloud.oauth.base", "http://127.0.0.1:" + cloud.start(0));
        TargetInfo target = new TargetInfo();
        target.setIp("127.0.0.1");
        target.setPort(tv.start(0));
        target.setName("Lobby TV");
        target.setId("tv-1");
        // A plain activity acts only as the context that createIntent needs.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<DigitalSignageActivity> controller = Robolectric.buildActivity(DigitalSignageActivity.class,
                DigitalSignageActivity.createIntent(host, target)).setup();
        DigitalSignageActivity activity = controller.get();
        // Continue is enabled only once the activity is ready, and clicking it earlier would open
        // no page.
        idleUntil(() -> activity.findViewById(R.id.authorization_continue).isEnabled());

        activity.findViewById(R.id.authorization_continue).performClick();
        // A one-element array lets the lambda hand back the intent it polled.
        Intent[] page = new Intent[1];
        idleUntil(() -> (page[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("the sign-in page opens in the browser", page[0]);
        Uri authorize = page[0].getData();
        // A code_challenge parameter in the authorize URI shows that the PKCE flow was used.
        assertNotNull(authorize.getQueryParameter("code_challenge"));

        // the browser signs in and comes back to the app's redirect
        HttpURLConnection browser = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location, which is the app's redirect
        // URI, can be read and given to the activity.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
        idleUntil(() -> tv.account != null);

        assertNotNull("the TV got the account", tv.account);
        assertTrue(cloud.isIssued(tv.account.getString("access_token")));
        assertEquals("ann@example.com", tv.account.getString("email"));
        assertEquals("Ann Lee", ((android.widget.TextView) activity.findViewById(R.id.account_name)).getText().toString());
    }

    @Test
    public void refreshAskedDuringAProviderSwitchOpensTheSignInPage() throws Exception {
        String base = "http://127.0.0.1:" + cloud.start(0);
        System.setProperty("cloud.oauth.base", base);
        tv.start(0); // the teardown stops both stand-ins
        // Holds the URI the session asks to open, filled in from the callback.
        Uri[] opened = new Uri[1];
        CloudAuthorizationSession session = new CloudAuthorizationSession(
                RuntimeEnvironment.getApplication(), new CloudAuthorizationSession.SessionCallbacks() {
            @Override public void setBusy(boolean busy) { }
            @Override public boolean shouldOverrideUri(Uri uri) { opened[0] = uri; return true; }
            @Override public void onAuthFailure(AuthorizationResult r, CloudProvider p, String key, String msg) { }
            @Override public void onManagerReady(CloudProvider provider, boolean hasInfoListener) { }
            @Override public void onAuthorizationSuccess(CloudProvider provider) { }
            @Override public void onInitFailed(CloudProvider provider, RuntimeException error) { }
        });
        // The refresh is asked straight after setProvider, before any manager-ready callback has
        // run, which is the ordering under test.
        session.setProvider(CloudProvider.GOOGLE_DRIVE);
        session.requestRefresh();
        idleUntil(() -> opened[0] != null);
        // The session is closed before the asserts, so it is released even when an assert fails.
        session.close();
        assertNotNull("the refresh asked while the manager was built still starts the sign-in", opened[0]);
        assertTrue(opened[0].toString().startsWith(base));
    }
}
