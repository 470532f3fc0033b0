/*
 * Tests the video-site screen against a local VideoSiteListHost. Each test points the
 * video.sites.base system property at the host's port, publishes a JSON site list under "global",
 * builds the activity, then polls the application's website config until its version matches the
 * one served. The second test first stores an older list with a favourite to check that the newer
 * list replaces the sites but keeps that favourite. @After stops the host and clears the property
 * so neither leaks into the next test.
 */
package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.videosites.MediaWebsiteConfig;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.VideoSiteListHost;

/** The video-site screen loads the site list from its host and keeps the user's favourites. */
@RunWith(RobolectricTestRunner.class)
public class VideoSiteActivityTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own host.
     */
    private final VideoSiteListHost host = new VideoSiteListHost();

    @After
    public void stop() {
        host.stop();
        // Cleared so a later test does not reach a base URL whose host is already stopped.
        System.clearProperty("video.sites.base");
    }

    /**
     * Up to 100 rounds, each advancing the main looper by 100 ms of clock and sleeping 50 ms of
     * real time for the fetch; the config is returned even if the version never matched, so the
     * caller's assertion reports the mismatch.
     */
    private static MediaWebsiteConfig awaitVersion(int version) throws InterruptedException {
        for (int i = 0; i < 100 && MirrorApplication.getInstance().getWebsiteConfig().getVersion() != version; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return MirrorApplication.getInstance().getWebsiteConfig();
    }

    @Test
    public void freshInstallShowsTheServedList() throws Exception {
        // The value start(0) returns becomes the port in the base URL.
        System.setProperty("video.sites.base", "http://127.0.0.1:" + host.start(0));
        // The list is published before the activity is built, so the screen's first fetch finds
        // it.
        host.lists.put("global", "{\"version\":1,\"video\":[{\"index\":0,\"language\":\"en\",\"name\":\"Stand-in TV\","
                + "\"url\":\"http://127.0.0.1/tv\"}]}");
        VideoSiteActivity screen = Robolectric.buildActivity(VideoSiteActivity.class).setup().get();
        assertEquals("Stand-in TV", awaitVersion(1).getVideoWebsites().get(0).getName());
        // Lets the adapter update posted after the load run before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // the sites and the (empty) favourites
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void loadsNewerSiteListAndKeepsFavourites() throws Exception {
        System.setProperty("video.sites.base", "http://127.0.0.1:" + host.start(0));
        // Version 7 is newer than the stored version 1, so the served list must replace it.
        host.lists.put("global", "{\"version\":7,\"video\":[{\"index\":0,\"language\":\"en\",\"name\":\"Stand-in TV\","
                + "\"url\":\"http://127.0.0.1/tv\"}],\"music\":[],\"social\":[],\"favorite\":[]}");
        // the stored list, with a favourite the user added from the browser
        MirrorApplication.getInstance().setVideoWebsite("en", "{\"version\":1,\"video\":[],\"music\":[],\"social\":[],"
                + "\"favorite\":[{\"index\":0,\"language\":\"en\",\"name\":\"Mine\",\"url\":\"http://127.0.0.1/mine\"}]}");

        // The activity is built only for the load it starts; its views are not inspected.
        Robolectric.buildActivity(VideoSiteActivity.class).setup();
        MediaWebsiteConfig config = awaitVersion(7);
        assertEquals(7, config.getVersion());
        assertEquals("Stand-in TV", config.getVideoWebsites().get(0).getName());
        // The favourite came only from the stored list, so finding it here shows it survived the
        // replacement.
        assertEquals("http://127.0.0.1/mine", config.getFavoriteWebsites().get(0).getUrl());
        // At least one request to the host shows the list was fetched rather than read only from
        // storage.
        assertTrue(host.requests > 0);
    }
}
