package com.obtazo.swiftlink.mirror.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AccountServer;

/**
 * The account, helpdesk and collector stand-in on 127.0.0.1 with the "account.server" setting
 * pointing at it, set before the app starts; and the app's EventBus events as they are posted.
 */
public final class AccountRig {
    static AccountServer server;
    final List<Object> events = new CopyOnWriteArrayList<>();

    static void up() throws Exception {
        // A fresh bus, as a new process has: an earlier test class may have left the bus's main-thread
        // delivery waiting on a looper message that Robolectric's reset dropped.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        server = new AccountServer();
        server.start(0);
        System.setProperty("account.server", server.address());
    }

    static void down() {
        server.stop();
        System.clearProperty("account.server");
    }

    AccountRig listen() {
        EventBus.getDefault().register(this);
        return this;
    }

    void close() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    /** Runs the main looper until the condition holds (the app's workers report through it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WeChat's answer to the sign-in request, sent through the SDK's own channel to this app's callback screen. */
    static Intent weChatAuthResponse(String code) {
        Application app = RuntimeEnvironment.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "state";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }
}
