/*
 * Gives the main thread one place to drive authorization for a single selected cloud provider at a
 * time. The CloudAuthorizationManager is built on a single worker thread and handed back to the
 * main thread. Redirects, an account-info listener and a refresh request that arrive before the
 * manager exists are held and applied when it is installed. Switching provider or closing releases
 * the manager and drops held requests. Results from a creation or manager that no longer matches
 * the current provider are discarded, and a late-built manager is closed. All public methods and
 * the state fields are meant for the main thread only.
 */
package cloud.brimeza;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

public final class CloudAuthorizationSession implements Closeable {
    private static final Logger log = Logger.getLogger("CloudAuthorizationSession");

    public interface SessionCallbacks {
        void setBusy(boolean busy);
        boolean shouldOverrideUri(Uri uri);
        void onAuthFailure(AuthorizationResult result, CloudProvider provider, String key, String msg);
        void onManagerReady(CloudProvider provider, boolean hasInfoListener);
        void onAuthorizationSuccess(CloudProvider provider);
        void onInitFailed(CloudProvider provider, RuntimeException error);
    }

    public interface SessionInfoListener {
        void onAuthorized(AuthResult authResult);
        void onError(String key, String msg);
    }

    private final Context appContext;
    private final SessionCallbacks callbacks;
    private final boolean secureMode;
    /**
     * Creation results and the manager's own callbacks are posted here, so session state is only
     * touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means at most one manager construction runs at a time, and queued ones run
     * in request order.
     */
    private final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();

    private CloudProvider provider;
    private boolean closed;

    private CloudAuthorizationManager manager;
    /**
     * Non-null while a creation for that provider is in flight. It blocks duplicate creations, and
     * finishCreate compares against it to spot results made stale by releaseManager.
     */
    private CloudProvider startingProvider;
    /**
     * Set by requestRefresh and consumed once by refreshIfPending, so several requests before the
     * manager is ready start a single authorization.
     */
    private boolean refreshPending;

    /**
     * Only the latest redirect received before the manager exists is kept. An earlier one is
     * overwritten.
     */
    private Uri pendingUri;
    private SessionInfoListener pendingInfoListener;

    @MainThread
    public CloudAuthorizationSession(Context context, SessionCallbacks callbacks) {
        this(context, callbacks, false);
    }

    @MainThread
    public CloudAuthorizationSession(Context context, SessionCallbacks callbacks, boolean secureMode) {
        // Holds the application context when there is one, so the worker-built manager is not tied
        // to the caller's context.
        Context appCtx = context.getApplicationContext();
        this.appContext = appCtx != null ? appCtx : context;
        this.callbacks = callbacks;
        this.secureMode = secureMode;
    }

    @Nullable
    public static CloudProvider providerForUri(@Nullable Uri uri) {
        return CloudAuthorizationManager.providerForUri(uri);
    }

    @MainThread
    public void setProvider(@NonNull CloudProvider newProvider) {
        if (closed) {
            return;
        }
        // Re-selecting the same provider keeps its manager and any held requests.
        // startCreatingManager below then returns at once if a manager already exists.
        if (provider != newProvider) {
            releaseManager();
            provider = newProvider;
            pendingUri = null;
            refreshPending = false;
            pendingInfoListener = null;
        }
        startCreatingManager(true);
    }

    @MainThread
    public void setInfoListener(SessionInfoListener listener) {
        // There is no closed check here. After close, the listener is stored but
        // startCreatingManager does nothing, so it is never bound.
        if (manager == null) {
            pendingInfoListener = listener;
            startCreatingManager(false);
            return;
        }
        bindInfoListener(manager, listener);
    }

    @MainThread
    public boolean handleRedirect(@Nullable Uri uri) {
        CloudProvider uriProvider = providerForUri(uri);
        if (closed || uriProvider == null || uriProvider != provider) {
            return false;
        }
        if (manager == null) {
            pendingUri = uri;
            startCreatingManager(false);
            return true;
        }
        manager.handleRedirect(uri);
        return true;
    }

    @MainThread
    public boolean isReadyFor(@Nullable CloudProvider target) {
        return !closed && target != null && provider == target && manager != null;
    }

    @MainThread
    public void requestRefresh() {
        if (closed || provider == null) {
            return;
        }
        refreshPending = true;
        if (manager == null) {
            startCreatingManager(false);
            return;
        }
        refreshIfPending();
    }

    @Override
    @MainThread
    public void close() {
        if (closed) {
            return;
        }
        // The flag is set first so any creation result or manager callback already in flight sees
        // isCurrentProvider false. finishCreate then closes a manager that completes late.
        closed = true;
        releaseManager();
        pendingUri = null;
        refreshPending = false;
        pendingInfoListener = null;
        // Drops queued finishCreate posts and manager callbacks. shutdownNow interrupts a running
        // construction and rejects later submissions.
        mainHandler.removeCallbacksAndMessages(null);
        workerExecutor.shutdownNow();
    }

    @MainThread
    private void startCreatingManager(boolean skipReadyCallback) {
        // The skip flag is fixed by whichever caller starts the creation. If setProvider starts
        // it, a later listener or redirect joining the same creation gets no onManagerReady.
        CloudProvider targetProvider = provider;
        if (closed || targetProvider == null || manager != null || startingProvider != null) {
            return;
        }

        startingProvider = targetProvider;
        callbacks.setBusy(true);
        try {
            workerExecutor.execute(() -> createManagerInBackground(targetProvider, skipReadyCallback));
        } catch (RejectedExecutionException e) {
            startingProvider = null;
            callbacks.setBusy(false);
            callbacks.onInitFailed(targetProvider, e);
        }
    }

    /**
     * Runs on the worker thread. Only RuntimeException is caught, and both outcomes are copied
     * into final locals so the lambda can carry them to the main thread.
     */
    private void createManagerInBackground(@NonNull CloudProvider targetProvider, boolean skipReadyCallback) {
        CloudAuthorizationManager created = null;
        RuntimeException error = null;
        try {
            created = new CloudAuthorizationManager(
                    appContext,
                    targetProvider,
                    this::postToMain,
                    createManagerListener(targetProvider),
                    secureMode
            );
        } catch (RuntimeException e) {
            error = e;
        }
        CloudAuthorizationManager createdManager = created;
        RuntimeException createError = error;
        mainHandler.post(() -> finishCreate(targetProvider, createdManager, createError, skipReadyCallback));
    }

    @MainThread
    private void finishCreate(
            @NonNull CloudProvider targetProvider,
            @Nullable CloudAuthorizationManager created,
            @Nullable RuntimeException error,
            boolean skipReadyCallback
    ) {
        // Stale result: the session closed, the provider changed, or releaseManager cleared
        // startingProvider. For example, setProvider(GOOGLE_DRIVE) then setProvider(ONE_DRIVE)
        // before the first build ends makes the Drive manager arrive here and be closed.
        if (!isCurrentProvider(targetProvider) || startingProvider != targetProvider) {
            if (created != null) {
                created.close();
            }
            return;
        }

        startingProvider = null;
        callbacks.setBusy(false);
        if (error != null || created == null) {
            RuntimeException createError = error != null
                    ? error
                    : new IllegalStateException("Authorization manager was not created");
            log.error("Unable to initialize " + targetProvider.getDisplayName(), createError);
            callbacks.onInitFailed(targetProvider, createError);
            return;
        }

        // Installed before the held redirect is replayed, so a redirect arriving during replay
        // goes straight to the manager.
        manager = created;
        Uri pending = pendingUri;
        pendingUri = null;
        if (pending != null) {
            created.handleRedirect(pending);
        }

        SessionInfoListener infoListener = pendingInfoListener;
        pendingInfoListener = null;
        if (infoListener != null) {
            bindInfoListener(created, infoListener);
            // setProvider passes skip=true, so onManagerReady fires only for creations started by
            // a listener, redirect or refresh request. A refresh asked meanwhile runs either way.
            if (!skipReadyCallback) {
                notifyManagerReady(targetProvider, true);
            }
            refreshIfPending();
            return;
        }

        if (!skipReadyCallback) {
            notifyManagerReady(targetProvider, false);
        }
        refreshIfPending();
    }

    @NonNull
    private CloudAuthorizationManager.AuthorizationCallback createManagerListener(@NonNull CloudProvider targetProvider) {
        // Each callback checks that the provider is still current, so events from a released
        // manager are ignored. A stale page-open request returns false.
        return new CloudAuthorizationManager.AuthorizationCallback() {
            @Override
            public boolean openAuthorizationPage(Uri uri) {
                return isCurrentProvider(targetProvider) && callbacks.shouldOverrideUri(uri);
            }

            @Override
            public void onError(AuthorizationResult result, String key, String msg) {
                if (isCurrentProvider(targetProvider)) {
                    callbacks.onAuthFailure(result, targetProvider, key, msg);
                }
            }

            @Override
            public void onAuthorized() {
                if (isCurrentProvider(targetProvider)) {
                    callbacks.onAuthorizationSuccess(targetProvider);
                }
            }
        };
    }

    @MainThread
    private void bindInfoListener(@NonNull CloudAuthorizationManager boundManager, SessionInfoListener listener) {
        boundManager.fetchAccount(new CloudAuthorizationManager.CompletionCallback() {
            @Override
            public void onSuccess(AuthResult info) {
                // Checked by identity against the current manager, so a fetch finishing after a
                // provider switch or close is dropped.
                if (!closed && manager == boundManager) {
                    listener.onAuthorized(info);
                }
            }

            @Override
            public void onError(String key, String msg) {
                if (!closed && manager == boundManager) {
                    listener.onError(key, msg);
                }
            }
        });
    }

    @MainThread
    private void releaseManager() {
        CloudAuthorizationManager old = manager;
        manager = null;
        // Clearing this makes any in-flight creation fail the check in finishCreate, where its
        // manager is closed.
        startingProvider = null;
        if (old != null) {
            old.close();
        }
    }

    @MainThread
    private void refreshIfPending() {
        CloudAuthorizationManager current = manager;
        if (current == null || !refreshPending) {
            return;
        }
        // Cleared before starting, so a refresh request made during beginAuthorization is kept as
        // a new pending one and not lost.
        refreshPending = false;
        current.beginAuthorization();
    }

    @MainThread
    private void notifyManagerReady(@NonNull CloudProvider targetProvider, boolean hasInfoListener) {
        callbacks.onManagerReady(targetProvider, hasInfoListener);
    }

    @MainThread
    private boolean isCurrentProvider(@NonNull CloudProvider targetProvider) {
        return !closed && provider == targetProvider;
    }

    /**
     * Given to the manager as its dispatcher. It may be called from any thread because
     * Handler.post is thread-safe.
     */
    private void postToMain(@NonNull Runnable action) {
        mainHandler.post(action);
    }
}
