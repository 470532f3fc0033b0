package com.obtazo.swiftlink.mirror.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Job 1: files picked in FileSendActivity are uploaded (init + 1 MiB chunks) to the TV on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileSendActivityTest {
    private AlbumRig tv;
    private FileSendActivity screen;

    @Before
    public void setUp() throws Exception {
        tv = new AlbumRig();
        Intent intent = new Intent(MirrorApplication.getInstance(), FileSendActivity.class).putExtra("key_targetInfo", tv.target);
        screen = Robolectric.buildActivity(FileSendActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        tv.album.stop();
    }

    private void pick(File... files) {
        screen.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("selected_files", new ArrayList<>(Arrays.asList(files))));
    }

    @Test
    public void twoPickedFilesArriveWithTheirNamesAndSizes() throws Exception {
        File dir = Files.createTempDirectory("picked").toFile();
        File big = AlbumRig.write(new File(dir, "holiday.mp4"), 2_500_000);
        File small = AlbumRig.write(new File(dir, "note.txt"), 1234);
        pick(big, small);
        File inbox = new File(tv.root, MirrorApplication.getInstance().getUuid());
        AlbumRig.waitFor(() -> new File(inbox, "note.txt").length() == 1234);
        assertEquals(2_500_000, new File(inbox, "holiday.mp4").length());
        assertTrue(Arrays.equals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(inbox, "holiday.mp4").toPath())));
    }

    @Test
    public void aStoppedReceiverShowsTheRetry() throws Exception {
        tv.album.stop();
        pick(AlbumRig.write(new File(Files.createTempDirectory("picked").toFile(), "a.jpg"), 100));
        AlbumRig.waitFor(() -> screen.findViewById(R.id.retry_btn).getVisibility() == View.VISIBLE);
    }
}
