/*
 * Robolectric tests cover PlayerActivity casting over UPnP to a local DlnaRenderer, the playlist
 * popup, and error reporting from a remote view. Each test starts with a fresh bus, a connected
 * UPnP service and a started "Bedroom TV" renderer. The teardown clears the current renderer
 * before stopping the renderer, releasing the manager and destroying the service. The player reads
 * the static PlayerActivity.mediaFiles list and the "selected_file_position" extra, so each test
 * sets both before building it. The playlist helpers open the popup, lay out its rows by hand and
 * click inside them. Waits.await polls the renderer's fields and the views.
 */
package com.obtazo.swiftlink.mirror.activity;

import static com.obtazo.swiftlink.mirror.deviceService.Waits.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cast.RenderManager;
import app.cast.UpnpRenderer;
import app.remote.ImageRemoteView;
import app.remote.MediaNode;
import app.remote.PlayResult;
import app.remote.PlayerState;

import com.obtazo.swiftlink.mirror.R;

import dlna.DlnaManager;
import dlna.UpnpBinding;

import events.ErrorEvent;
import events.MediaFinishEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.support.model.TransportState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.DlnaRenderer;

/** The media screens: a picked video goes from the picker's launcher to the player, which casts it to the chosen TV. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private ServiceController<AndroidUpnpServiceImpl> upnp;
    private DlnaRenderer tv;

    @Before
    public void connect() throws Exception {
        AlbumRig.freshBus();
        upnp = UpnpBinding.connect();
        tv = new DlnaRenderer("Bedroom TV");
        tv.start();
    }

    @After
    public void release() {
        // The current renderer is cleared first, so the next test does not start with a renderer
        // that has been stopped.
        RenderManager.getInstance().setCurrent(null);
        tv.stop();
        DlnaManager.getInstance().release();
        upnp.destroy();
    }

    @Test
    public void pickedVideoPlaysOnTheChosenTvAndTheBarFollows() throws Exception {
        UDADeviceType renderer = new UDADeviceType("MediaRenderer", 1);
        // Waiting until exactly one MediaRenderer is registered ensures the test's renderer has
        // been discovered before one is picked.
        await(() -> DlnaManager.getInstance().getRegistry().getDevices(renderer).size() == 1);
        Device device = DlnaManager.getInstance().getRegistry().getDevices(renderer).iterator().next();
        // the device sheet's pick, as MirrorMediaActivity keeps it
        RenderManager.getInstance().setCurrent(new UpnpRenderer(device, null, null, null));

        // picked media lives on shared storage
        ShadowEnvironment.setStorageDirectory(Environment.getExternalStorageDirectory().toPath());
        File video = new File(Environment.getExternalStorageDirectory(), "holiday.mp4");
        // These bytes are the file's content, which the renderer must fetch back unchanged.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 7, 7});
        // A duration of 600000 ms (600 s) is registered for the file's path, so the player has a
        // length against which to place the TV's position.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "600000");
        ArrayList<File> picked = new ArrayList<>();
        picked.add(video);
        // The launcher gets the application as its context, so the start is recorded on the
        // application's shadow, which is read on the next line.
        new MirrorMediaActivity.PlayerLauncher(RuntimeEnvironment.getApplication()).onFilesSelected(picked);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        await(() -> tv.state == TransportState.PLAYING && tv.fetched != null);
        // The bytes the renderer fetched must equal the file on disk, byte for byte.
        assertArrayEquals(Files.readAllBytes(video.toPath()), tv.fetched);
        // The metadata is also the failure message, so a failing run prints what the TV received.
        assertTrue(tv.metadata, tv.metadata.contains("holiday.mp4"));

        // the position the TV reports reaches the player's bar
        SeekBar bar = player.findViewById(R.id.seek_bar);
        // A progress of at least 1 shows that a position reported by the TV moved the bar.
        await(() -> bar.getProgress() >= 1);

        // The play button while playing pauses, which the renderer reports as PAUSED_PLAYBACK.
        player.findViewById(R.id.play_button).performClick();
        await(() -> tv.state == TransportState.PAUSED_PLAYBACK);
    }

    /** In random mode a draw of 0 replays the video; beside a file of no known type, 0 is the only draw. */
    @Test
    public void randomModeReplaysTheVideoWhenTheDrawKeepsIt() throws Exception {
        UDADeviceType renderer = new UDADeviceType("MediaRenderer", 1);
        await(() -> DlnaManager.getInstance().getRegistry().getDevices(renderer).size() == 1);
        RenderManager.getInstance().setCurrent(new UpnpRenderer(DlnaManager.getInstance().getRegistry().getDevices(renderer).iterator().next(), null, null, null));
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "holiday.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 7, 7});
        // notes.qqq is never written and has an unknown extension, so it sits in the list beside
        // the video.
        PlayerActivity.mediaFiles = new ArrayList<>(List.of(video, new File(video.getParent(), "notes.qqq")));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)).setup().get();
        // No position extra is given, so playback starts on the first file.
        await(() -> tv.state == TransportState.PLAYING);
        View playMode = openPlaylist(player).getContentView().findViewById(R.id.btn_play_mode);
        playMode.performClick(); // repeat one
        playMode.performClick(); // random
        player.findViewById(R.id.play_button).performClick();
        // Pausing first means that the later return to PLAYING can only come from the replay.
        await(() -> tv.state == TransportState.PAUSED_PLAYBACK);
        // A finish event for the first node is posted as if the TV had ended it; with a draw of 0,
        // the same video starts again.
        EventBus.getDefault().post(new MediaFinishEvent((MediaNode) player.mediaNodes.get(0)));
        await(() -> tv.state == TransportState.PLAYING);
    }

    /** Opened at the second of two photos, the player shows that photo, not the first. */
    @Test
    public void openedAtASelectedFileShowsThatFile() throws Exception {
        ArrayList<File> photos = new ArrayList<>();
        for (String name : new String[]{"beach.jpg", "forest.jpg"}) {
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            photos.add(photo);
        }
        PlayerActivity.mediaFiles = photos;
        // Position 1 is the second file, forest.jpg.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("selected_file_position", 1);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("forest.jpg", ((TextView) player.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /** Four songs, opened at the third; a.mp3 b.mp3 c.mp3 d.mp3. */
    private static PlayerActivity playerAtThirdSong() throws Exception {
        ArrayList<File> songs = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3", "d.mp3"}) {
            File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            Files.write(song.toPath(), new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
            songs.add(song);
        }
        PlayerActivity.mediaFiles = songs;
        // Position 2 is the third song, c.mp3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("selected_file_position", 2);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** Opens the playlist and unchecks one row, as a tap on its check box does. */
    private static void uncheckPlaylistRow(PlayerActivity player, int row) {
        PopupWindow popup = openPlaylist(player);
        uncheckRow(popup, row);
        // The popup is dismissed so the next call opens a new one; the single-session test below
        // skips this.
        popup.dismiss();
    }

    private static PopupWindow openPlaylist(PlayerActivity player) {
        player.findViewById(R.id.playlist_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup opened by the playlist button is read back from the application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void uncheckRow(PopupWindow popup, int row) {
        RecyclerView rows = popup.getContentView().findViewById(R.id.recyclerView);
        // Width is exact and height is at most 1920, so the rows wrap their content; laying out at
        // the measured height gives every row a view holder.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, rows.getMeasuredHeight());
        // Only the row's check box is clicked, not the row itself, so this unchecks without
        // selecting.
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_audio_checkbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Playing c.mp3, the user unchecks a.mp3: a.mp3 leaves the rotation, c.mp3 stays in it. */
    @Test
    public void uncheckingAnEarlierRowDropsThatSong() throws Exception {
        PlayerActivity player = playerAtThirdSong();
        assertEquals("c.mp3", title(player));
        uncheckPlaylistRow(player, 0);
        // With a.mp3 out, the rotation is b, c, d: forward from c gives d, the next forward wraps
        // to b, and the one after gives c.
        player.findViewById(R.id.forward_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("d.mp3", title(player));
        player.findViewById(R.id.forward_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b.mp3", title(player));
        player.findViewById(R.id.forward_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c.mp3", title(player));
    }

    /** After a.mp3 is unchecked, unchecking the playing c.mp3 (now row 1) moves on to d.mp3, and b.mp3 stays. */
    @Test
    public void uncheckingThePlayingRowAfterAnEarlierOneDropsIt() throws Exception {
        PlayerActivity player = playerAtThirdSong();
        uncheckPlaylistRow(player, 0);
        uncheckPlaylistRow(player, 1);
        // Unchecking the playing c.mp3 moves playback on to the next checked song, d.mp3.
        assertEquals("d.mp3", title(player));
        // With a and c out, forward from d.mp3 wraps to b.mp3.
        player.findViewById(R.id.forward_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b.mp3", title(player));
    }

    /** In one playlist session the playing c.mp3 stays the marked row after a.mp3 is unchecked, so unchecking it moves on. */
    @Test
    public void playingRowStaysMarkedAfterAnEarlierRowIsUnchecked() throws Exception {
        PlayerActivity player = playerAtThirdSong();
        PopupWindow popup = openPlaylist(player);
        uncheckRow(popup, 0);
        // Both unchecks use the same popup, so the second click relies on the marked row being
        // tracked correctly within one session.
        uncheckRow(popup, 1);
        assertEquals("d.mp3", title(player));
    }

    /** Playing c.mp3 with a.mp3 unchecked, tapping b.mp3 in the playlist plays b.mp3. */
    @Test
    public void tappingARowAfterAnUncheckedOnePlaysThatRow() throws Exception {
        PlayerActivity player = playerAtThirdSong();
        PopupWindow popup = openPlaylist(player);
        uncheckRow(popup, 0);
        RecyclerView rows = popup.getContentView().findViewById(R.id.recyclerView);
        // The name view is clicked, not the check box, which plays the row instead of unchecking
        // it; row 0 is b.mp3 at this point.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_audio_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b.mp3", title(player));
    }

    /** What the player hears from a remote view. */
    public static class Heard {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onError(ErrorEvent event) {
            events.add("error");
        }

        @Subscribe
        public void onFinish(MediaFinishEvent event) {
            events.add("finished");
        }
    }

    /** A photo the TV fails to show (a Cast session that won't start reports STOPPED with an error) is reported, and the player doesn't move on. */
    @Test
    public void photoTheTvFailsToShowIsReportedWithoutMovingOn() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The view is built on a started plain Activity and is given a node for the photo.
        ImageRemoteView view = new ImageRemoteView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setNode(new MediaNode(photo));
        Heard heard = new Heard();
        // The subscriber is unregistered in finally, so it does not stay on the default bus for
        // later tests.
        EventBus.getDefault().register(heard);
        try {
            // The failing status is fed straight to the view's callback, with no TV involved.
            view.onStatusChanged(PlayerState.STOPPED, PlayResult.Error);
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one "error" and no "finished" shows the failure was reported and the player
            // did not move on.
            assertEquals(List.of("error"), heard.events);
        } finally {
            EventBus.getDefault().unregister(heard);
        }
    }
}
