package com.obtazo.swiftlink.mirror.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.AlbumService;

/**
 * A TV on 127.0.0.1: the album stand-in on a free port (or the one given), this phone paired with it, and the
 * TargetInfo the phone holds for it, filled from the TV's own answer (the same port serves uploads and the album).
 */
final class AlbumRig {
    final File root;
    final AlbumService album;
    final int port;
    final TargetInfo target = new TargetInfo();

    AlbumRig() throws Exception {
        this(true);
    }

    AlbumRig(boolean paired) throws Exception {
        this(paired, 0);
    }

    AlbumRig(boolean paired, int port) throws Exception {
        freshBus();
        root = Files.createTempDirectory("album").toFile();
        album = new AlbumService(root, "Living room TV");
        this.port = album.start(port);
        if (paired) album.pair(MirrorApplication.getInstance().getUuid());
        target.setIp("127.0.0.1");
        target.setPort(this.port);
        target.CheckOnlineAndUpdateIP();
    }

    /**
     * A fresh bus, as a new process has: a test may leave the bus's main-thread delivery waiting on a
     * looper message that Robolectric's reset drops; set before and after each test.
     */
    static void freshBus() throws Exception {
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** A photo another phone ("phone-b") sent to the album earlier. */
    File photo(String name, int size) throws Exception {
        File dir = new File(root, "phone-b");
        dir.mkdirs();
        return write(new File(dir, name), size);
    }

    static File write(File file, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Lays a list out at a phone's size, so its rows are bound (no frame runs while the test waits). */
    static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper until the condition holds (the tasks report through EventBus on it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
