/*
 * Covers AccountManager's account flows against the account server that AccountRig starts once per
 * class. Each test starts from an initialized app with no purchase check running and a logged-out
 * manager. A fresh AccountRig is subscribed to the EventBus, so posted LoginEvent,
 * LinkedDeviceEvent and VerifyEvent instances can be searched by type and status. The tests cover
 * WeChat sign-in from the profile menu through the account screen to logout, and account deletion.
 * They also cover refreshing a stale access token, logout on a refused refresh, a target-device
 * check answered as unpaid, and expiry times converted to the device's zone.
 */
package com.obtazo.swiftlink.mirror.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.Account.accountBody.LoginBody;
import com.obtazo.swiftlink.mirror.Account.accountBody.VerifyBodyEncrypt;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.AccountActivity;
import com.obtazo.swiftlink.mirror.activity.MainActivity;
import com.obtazo.swiftlink.mirror.activity.ProfileActivity;
import com.obtazo.swiftlink.mirror.wxapi.WXEntryActivity;

import events.AuthStatus;
import events.DeviceType;
import events.LinkedDeviceEvent;
import events.LoginEvent;
import events.VerifyEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** WeChat sign-in, the account screen, token refresh and the purchase checks against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created per test in setUp and unsubscribed in tearDown, so events from one test never appear
     * in the next test's list.
     */
    private AccountRig rig;

    @BeforeClass
    public static void up() throws Exception {
        // Runs once per class, so the server and the account.server property exist before any test
        // initializes the app.
        AccountRig.up();
    }

    @AfterClass
    public static void down() {
        AccountRig.down();
    }

    @Before
    public void setUp() throws Exception {
        MirrorApplication.getInstance().initApp();
        // A purchase check still running from an earlier test would make the next one be dropped.
        AccountRig.waitFor(() -> !AccountManager.getInstance().isPurchasedInfoRequesting());
        // Clears any account left by an earlier test so every test starts signed out.
        AccountManager.getInstance().logout();
        rig = new AccountRig().listen();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private static View menuRow(ProfileActivity profile, int position) {
        RecyclerView menu = profile.findViewById(R.id.mainRecyclerView);
        // A RecyclerView only creates rows once measured and laid out; an exact 1000 x 4000 px
        // size binds the requested row so findViewHolderForAdapterPosition can return it.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1000, 4000);
        return menu.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Searches the recorded events for one of the given type whose status matches; any match that
     * is neither a LoginEvent nor a LinkedDeviceEvent is read as a VerifyEvent, so type should be
     * one of these three.
     */
    private boolean posted(Class<?> type, AuthStatus status) {
        for (Object e : rig.events) {
            if (type.isInstance(e) && status == (e instanceof LoginEvent ? ((LoginEvent) e).status
                    : e instanceof LinkedDeviceEvent ? ((LinkedDeviceEvent) e).status : ((VerifyEvent) e).status)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void weChatSignInFromProfileThenAccountScreenAndLogout() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View login = menuRow(profile, 0);
        assertEquals(app.getString(R.string.profile_menu_login), ((TextView) login.findViewById(R.id.menuItemLabel)).getText().toString());
        // WeChat is not on this device: the sign-in request is not sent and the missing-app message shows.
        int accounts = AccountRig.server.accounts.size();
        login.performClick();
        // The missing-app message is a dialog fragment tagged MessageDialog; its presence shows
        // the click was handled.
        AccountRig.waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("MessageDialog") != null);
        assertEquals(accounts, AccountRig.server.accounts.size());

        // The SDK's answer intent is delivered to WXEntryActivity, and create alone is enough for
        // it to hand the code on, after which the app signs in with the server.
        Robolectric.buildActivity(WXEntryActivity.class, AccountRig.weChatAuthResponse("wx-code-1")).create();
        // Both the success event and the relabelled first row are required, because the profile
        // switches that row to the account entry only after sign-in.
        AccountRig.waitFor(() -> posted(LoginEvent.class, AuthStatus.Success)
                && ((TextView) menuRow(profile, 0).findViewById(R.id.menuItemLabel)).getText().toString().equals(app.getString(R.string.profile_menu_account)));
        // The server keys its accounts by sign-in code, so the nickname it issued for wx-code-1 is
        // compared with the one the manager stored.
        String nickname = AccountRig.server.accounts.get("wx-code-1").getString("nickname");
        assertEquals(nickname, AccountManager.getInstance().getAccountInfo().getNickname());

        menuRow(profile, 0).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        // The account screen starts a purchase check; waiting for it to end lets the plan title
        // reach its final value.
        AccountRig.waitFor(() -> !AccountManager.getInstance().isPurchasedInfoRequesting());
        assertEquals(nickname, ((TextView) account.findViewById(R.id.account_nickname_text)).getText().toString());
        // An account without a purchase shows the free plan title, and the app reports neither VIP
        // nor ad-free.
        assertEquals(app.getString(R.string.account_free_plan), ((TextView) account.findViewById(R.id.account_plan_title_text)).getText().toString());
        assertFalse(MirrorApplication.getInstance().isVipOrAdFree());

        account.findViewById(R.id.account_logout_button).performClick();
        // Logout clears both the manager's account and the stored account string and closes the
        // screen, all before the click returns.
        assertNull(AccountManager.getInstance().getAccountInfo());
        assertEquals("", MirrorApplication.getInstance().getAccountInfo());
        assertTrue(account.isFinishing());
    }

    @Test
    public void deleteAccountFromAccountScreen() throws Exception {
        // Signs in with a code directly, without going through WeChat.
        AccountManager.getInstance().login(new LoginBody("wx-code-delete"));
        AccountRig.waitFor(() -> AccountManager.getInstance().getAccountInfo() != null);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.account_manage_text).performClick();
        AccountRig.waitFor(() -> account.getSupportFragmentManager().findFragmentByTag("DIALOG_DELETE_ACCOUNT") != null);
        ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag("DIALOG_DELETE_ACCOUNT"))
                .getView().findViewById(R.id.info_dialog_ok).performClick();
        // The account leaves the server's map only once the delete request is served; the app then
        // drops its account and starts MainActivity.
        AccountRig.waitFor(() -> !AccountRig.server.accounts.containsKey("wx-code-delete"));
        assertNull(AccountManager.getInstance().getAccountInfo());
        assertEquals(MainActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredTokenIsRefreshedAndRefusedRefreshLogsOut() throws Exception {
        AccountManager.getInstance().login(new LoginBody("wx-code-refresh"));
        AccountRig.waitFor(() -> AccountManager.getInstance().getAccountInfo() != null);
        // The refresh token the server issued is kept to build a session whose access token is
        // stale.
        String refresh = AccountManager.getInstance().getAccountInfo().getRefreshToken();

        // A stale access token: the request is refused, the token refreshed and the request repeated.
        AccountManager.getInstance().logout();
        // A session written straight into MirrorApplication, holding a stale access token and a
        // valid refresh token, is what the manager reads next, as the following line checks.
        MirrorApplication.getInstance().setAccountInfo("{\"nickname\":\"n\",\"access_token\":\"stale\",\"refresh_token\":\"" + refresh + "\"}");
        assertNotNull(AccountManager.getInstance().getAccountInfo());
        AccountManager.getInstance().pullLinkedDevice();
        AccountRig.waitFor(() -> posted(LinkedDeviceEvent.class, AuthStatus.Success));
        // The linked-device list holds this device's UUID, which shows the repeated request
        // succeeded, and the stored access token has been replaced.
        assertEquals(MirrorApplication.getInstance().getUuid(), AccountManager.getInstance().getLinkedDeviceInfos().get(0).getDeviceId());
        assertFalse("stale".equals(AccountManager.getInstance().getAccountInfo().getAccessToken()));

        // A refused refresh ends the session.
        AccountManager.getInstance().logout();
        // With a refresh token the server refuses, the refresh fails, so the manager posts
        // Authorization_Failed and forgets the account.
        MirrorApplication.getInstance().setAccountInfo("{\"access_token\":\"stale\",\"refresh_token\":\"revoked\"}");
        AccountManager.getInstance().getAccountInfo();
        AccountManager.getInstance().pullLinkedDevice();
        AccountRig.waitFor(() -> posted(LoginEvent.class, AuthStatus.Authorization_Failed));
        assertNull(AccountManager.getInstance().getAccountInfo());
    }

    @Test
    public void targetCheckAnswersUnpaid() throws Exception {
        VerifyBodyEncrypt body = new VerifyBodyEncrypt("target-device");
        AccountManager.getInstance().verifyTargetDevice(body, DeviceType.Mirroring);
        // The server answers the check as unpaid, which the manager reports as a Failed
        // VerifyEvent; the recorded request path confirms the call reached VerifyTarget.
        AccountRig.waitFor(() -> posted(VerifyEvent.class, AuthStatus.Failed));
        assertTrue(AccountRig.server.requests.contains("/api/Account/VerifyTarget"));
    }

    @Test
    public void expiryTimeIsShownInTheDeviceZone() {
        // The default zone is JVM-wide state, so it is saved here and restored in finally whatever
        // the assertions do.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        try {
            // convertTime needs no layout, so the activity is only built, not set up.
            AccountActivity account = Robolectric.buildActivity(AccountActivity.class).get();
            // 10:00 at GMT+08 is 02:00 UTC, which is 03:00 at GMT+01, shown with slashes and
            // without seconds.
            assertEquals("2024/01/01 03:00", account.convertTime("2024-01-01 10:00:00 (GMT+08)"));
            // No zone of its own: shown as it came.
            assertEquals("2024-01-01 10:00:00", account.convertTime("2024-01-01 10:00:00"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
