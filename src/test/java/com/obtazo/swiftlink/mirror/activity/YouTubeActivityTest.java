package com.obtazo.swiftlink.mirror.activity;

import static com.obtazo.swiftlink.mirror.deviceService.Waits.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.SearchServiceBinding;

import app.cast.RenderManager;

import dlna.DlnaManager;
import dlna.UpnpBinding;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.support.model.TransportState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.DlnaRenderer;
import standin.YouTubePlayerApi;

/**
 * The YouTube screen: the video of the watch page is looked up in the player API's formats and cast
 * to the TV chosen in its device list; a new video request on a watch page is cast in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

    private static final byte[] HOLIDAY = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 1, 1};
    private static final byte[] CONCERT = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 2, 2, 2};

    private ServiceController<AndroidUpnpServiceImpl> upnp;
    private DlnaRenderer tv;
    private YouTubePlayerApi api;

    @Before
    public void start() throws Exception {
        // a fresh bus and DLNA manager for each case, as a new process has
        AlbumRig.freshBus();
        Field manager = DlnaManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        MirrorApplication.getInstance().initApp();
        SearchServiceBinding.register();
        // the screen binds the search service and connects the UPnP service itself
        upnp = UpnpBinding.register();
        api = new YouTubePlayerApi();
        System.setProperty("youtube.player.base", "http://127.0.0.1:" + api.start(0));
        tv = new DlnaRenderer("Lounge TV");
    }

    @After
    public void stop() {
        System.clearProperty("youtube.player.base");
        RenderManager.getInstance().setCurrent(null);
        api.stop();
        tv.stop();
        DlnaManager.getInstance().release();
        upnp.destroy();
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Opens the screen as the function list does; once it has connected the UPnP service, the TV
     * announces itself and is awaited in its device list.
     */
    private YouTubeActivity openScreen() throws Exception {
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class)).setup().get();
        await(DlnaManager.getInstance()::isServiceConnected);
        tv.start();
        RecyclerView list = activity.findViewById(R.id.list_devices);
        await(() -> list.getAdapter().getItemCount() == 1);
        return activity;
    }

    /** Play to opens the device list; a tap on the TV chooses it and casts the page. */
    private static void chooseTheTv(YouTubeActivity activity) {
        activity.findViewById(R.id.playto_button).performClick();
        RecyclerView list = activity.findViewById(R.id.list_devices);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    @Test
    public void watchPageVideoIsCastToTheChosenTvAndANewVideoRequestIsCastInstead() throws Exception {
        api.videos.put("holiday1", new YouTubePlayerApi.Video("video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", 212000, HOLIDAY));
        api.videos.put("concert2", new YouTubePlayerApi.Video("video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", 95000, CONCERT));
        YouTubeActivity activity = openScreen();
        WebView page = activity.findViewById(R.id.webView_player);
        assertEquals("https://m.youtube.com/", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, request("https://m.youtube.com/watch?v=holiday1"));

        chooseTheTv(activity);
        await(() -> tv.state == TransportState.PLAYING && tv.fetched != null);
        assertEquals("holiday1", api.lastVideoId);
        assertArrayEquals(HOLIDAY, tv.fetched);
        assertTrue(tv.metadata, tv.metadata.contains("video/mp4"));

        // the bar's pause reaches the TV
        activity.findViewById(R.id.play_button).performClick();
        await(() -> tv.state == TransportState.PAUSED_PLAYBACK);

        // the page asks for another video: it is cast in place of the first
        client.shouldOverrideUrlLoading(page, request("https://m.youtube.com/watch?v=concert2"));
        client.shouldInterceptRequest(page, request("https://m.youtube.com/watch?v=concert2"));
        await(() -> tv.state == TransportState.PLAYING && Arrays.equals(CONCERT, tv.fetched));
    }

    @Test
    public void pageWithoutAPlayableVideoCastsNothing() throws Exception {
        api.videos.put("locked3", new YouTubePlayerApi.Video("video/mp4; codecs=\"avc1.42001E\"", 60000, null));
        YouTubeActivity activity = openScreen();
        // the home page is no video
        chooseTheTv(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.msg_invalid_url), ShadowToast.getTextOfLatestToast());

        // a video offered only ciphered has no format to cast
        WebView page = activity.findViewById(R.id.webView_player);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("https://m.youtube.com/watch?v=locked3"));
        activity.findViewById(R.id.play_button).performClick();
        String noVideo = activity.getString(R.string.yt_no_video_detected).replace("[device_name]", Build.MODEL);
        await(() -> noVideo.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("locked3", api.lastVideoId);
        assertNull(tv.uri);
    }
}
