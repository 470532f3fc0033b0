/*
 * Provides an RxJava scheduler that runs work on the Android main thread: the default
 * HandlerScheduler is built lazily in MainHolder when the plugin hook calls Scheduling, and each
 * scheduler() call passes the result through RxAndroidPlugins so an installed override replaces
 * it.
 */
package app.schedulers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;

public final class AndroidSchedulers {
    private static final Scheduler mainScheduler = RxAndroidPlugins.initMainThreadScheduler(new Scheduling());

    public static Scheduler scheduler() {
        return RxAndroidPlugins.onMainThreadScheduler(mainScheduler);
    }

    private static final class MainHolder {
        static final Scheduler mainScheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()), false);
    }

    private static final class Scheduling implements Callable<Scheduler> {
        @Override
        public Scheduler call() throws Exception {
            return MainHolder.mainScheduler;
        }
    }
}
