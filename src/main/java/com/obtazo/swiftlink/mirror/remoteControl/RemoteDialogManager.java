/*
 * Turns connection states into dialogs on the attached activity's FragmentManager.
 * onConnectionStateChanged picks the texts for each DialogState and then either updates or opens
 * the connecting dialog, or replaces what is shown with an information dialog. Every show goes
 * through showDialog and every clear through dismissDialogs; both share the parked dialog,
 * pendingShow and isActive with the lifecycle observer. attach() must run first, because until its
 * observer sees onResume() isActive stays false and every state is ignored. While the state is
 * saved, the latest show or dismissal wins, since each one clears what the other left pending.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.ui.Dialog.BaseDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.ConnectingDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.InformationDialog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that shows connection-state dialogs for one attached activity. A dialog that cannot be
 * committed yet is parked and shown again when the observer's onResume() runs.
 */
public class RemoteDialogManager {
    /**
     * Created on the first getInstance() call and then reused for every attached activity.
     */
    private static RemoteDialogManager instance;
    /**
     * Parked dialog and its tag. Only showDialog sets them, when the state is saved. A successful
     * retry in onResume() or a deferred dismissal clears them.
     */
    private BaseDialog dialog;
    private String dialogTag;

    /**
     * onConnectionStateChanged has a case for every constant. Four of them (connecting,
     * reconnecting, pairing_1001vts, waiting_app_start) use the connecting dialog; the other eight
     * open information dialogs.
     */
    public enum DialogState {
        connecting,
        reconnecting,
        pairing_1001vts,
        waiting_app_start,
        pair_refuse_1001tvs,
        pair_network_1001tvs,
        pair_timeout_1001tvs,
        pair_target_busy,
        connect_fail,
        pair_cancel_1001tvs,
        launch_fail_1001tvs,
        deviceNoResponse,
    }

    /**
     * Kept so that a later connecting-type state can update its text in place instead of reopening
     * it.
     */
    private ConnectingDialog connectingDialog;

    /**
     * Weak, so the singleton does not keep the activity alive. onDestroy compares it with the
     * owner, so an older activity's destroy after a newer attach() leaves isActive unchanged.
     */
    private WeakReference activityRef;
    private androidx.lifecycle.DefaultLifecycleObserver lifecycleObserver;
    private FragmentManager fragmentManager;
    /**
     * Only the observer's onResume() sets this to true, and only onDestroy of the current activity
     * sets it back to false. It stays true while the activity is paused or stopped, so the
     * isStateSaved checks cover those periods.
     */
    private boolean isActive = false;
    /**
     * Despite its name, this flag marks a deferred dismissal. dismissDialogs sets it and
     * onResume() acts on it.
     */
    private final AtomicBoolean pendingShow = new AtomicBoolean(false);

    private RemoteDialogManager() {

    }

    /**
     * Lazily builds the single instance; the inner null check stops two threads that both saw null
     * from creating two instances.
     */
    public static RemoteDialogManager getInstance() {
        if (instance == null) {
            synchronized (RemoteDialogManager.class) {
                if (instance == null) {
                    instance = new RemoteDialogManager();
                }
            }
        }
        return instance;
    }

    private androidx.lifecycle.DefaultLifecycleObserver createLifecycleObserver() {
        return new androidx.lifecycle.DefaultLifecycleObserver() {
            @Override
            public void onCreate(LifecycleOwner owner) {
            }

            @Override
            public void onPause(LifecycleOwner owner) {
            }

            @Override
            public void onResume(LifecycleOwner owner) {
                isActive = true;
                // The parked dialog is cleared only when the retry reports handled. If it is
                // parked again, it stays for the next onResume().
                if (dialog != null) {
                    if (showDialog(dialog, dialogTag)) {
                        dialog=null;
                        dialogTag=null;
                    }

                }
                // Runs after the retry. The two cases never both apply, because parking a dialog
                // clears pendingShow.
                if (pendingShow.get()) {
                    dismissDialogs();
                }
            }

            @Override
            public void onStart(LifecycleOwner owner) {
            }

            @Override
            public void onStop(LifecycleOwner owner) {
            }

            @Override
            public void onDestroy(LifecycleOwner owner) {
                // Once the attached activity is destroyed, state changes are dropped until a newly
                // attached activity's observer runs onResume().
                if (activityRef.get() == owner) {
                    isActive = false;
                }
            }
        };
    }

    private void showConnectingDialog(String msg, String deviceName) {
        Fragment connectingDialogFragment = connectingDialog;
        // When the existing connecting dialog is resumed, only its text changes, and deviceName is
        // not used on this path.
        if (connectingDialogFragment != null && connectingDialogFragment.isResumed()) {

            connectingDialog.updateStatus(msg);
            return;
        }


        // Any open dialog is closed before the new one. If that dismissal is deferred, the park in
        // showDialog clears pendingShow, so onResume() shows the new dialog rather than dismissing
        // it.
        dismissDialogs();

        connectingDialog = ConnectingDialog.newInstance(deviceName, msg);
        connectingDialog.unbindLifecycle();
        showDialog(connectingDialog,"ConnectingDialog");

    }


    /**
     * True means handled: shown, or dropped when inactive, without a fragment manager, or when
     * fragmentManager.isDestroyed() is true. False means parked for retry in onResume(). Only one dialog is
     * parked; a later park replaces it.
     */
    private boolean showDialog(BaseDialog dialog, String tag) {
        // While inactive, or with no usable fragment manager, the dialog is dropped but reported
        // as handled, so onResume() will not retry it.
        if (!isActive || fragmentManager == null || fragmentManager.isDestroyed()) return true;//drop dialog

        if (fragmentManager.isStateSaved()) {
            // Parking a show cancels a deferred dismissal, so the retry in onResume() does not dismiss
            // it.
            pendingShow.set(false);
            this.dialog = dialog;
            dialogTag = tag;
            return false;
        }
        dialog.show(fragmentManager, tag);
        return true;
    }

    private void showInformationDialog(String msg) {
        showInformationDialogWithTitle(null, msg, "InformationDialog");
    }



    private void showInformationDialogWithTitle(String title, String msg, String requestedTag) {
        dismissDialogs();
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the default title
        // string resource.
        String shownTitle = TextUtils.isEmpty(title) ? MirrorApplication.getInstance().getString(2131887122) : title;
        // A null or empty tag becomes "InformationDialog", so the refuse and timeout cases share
        // the default tag with showInformationDialog.
        String tag = TextUtils.isEmpty(requestedTag) ? "InformationDialog" : requestedTag;

        BaseDialog dialog = InformationDialog.createSimple(1, shownTitle, msg);

        dialog.unbindLifecycle();
        showDialog(dialog,tag);
    }


    /**
     * The deviceNoResponse dialog is given this tag instead of the default, which lets it be told
     * apart by tag.
     */
    public final String notSupportDialogTag = "NOT_SUPPORT_DIALOG_TAG";


    public void onConnectionStateChanged(DialogState state, String deviceName) {
        // && stops at the first false test, so before attach() a false isActive returns before the
        // null activityRef is read.
        if (!isActive || activityRef.get() == null) return;//dialog is not foreground,drop it

        if (fragmentManager == null || fragmentManager.isDestroyed()) return;//dialog is not foreground,drop it
        switch (state) {
            case connecting: {
                showConnectingDialog(MirrorApplication.getInstance().getString(2131886371), deviceName);
                break;
            }

            case reconnecting: {
                showConnectingDialog(MirrorApplication.getInstance().getString(2131886990), deviceName);
                break;
            }

            case pairing_1001vts: {
                showConnectingDialog(MirrorApplication.getInstance().getString(2131886865), deviceName);
                break;
            }

            case pair_refuse_1001tvs: {
                // deviceName replaces the placeholder and must be non-null here, because
                // String.replace throws NullPointerException on a null replacement.
                showInformationDialogWithTitle(
                        MirrorApplication.getInstance().getString(2131886861),
                        MirrorApplication.getInstance().getString(2131886851).replace("[_DEVICE_NAME_]", deviceName),
                        null);
                break;
            }

            case pair_cancel_1001tvs: {
                showInformationDialog(MirrorApplication.getInstance().getString(2131886852));
                break;
            }

            case pair_network_1001tvs: {
                showInformationDialog(MirrorApplication.getInstance().getString(2131886313));
                break;
            }

            case pair_timeout_1001tvs: {
                showInformationDialogWithTitle(
                        MirrorApplication.getInstance().getString(2131886853),
                        MirrorApplication.getInstance().getString(2131886851).replace("[_DEVICE_NAME_]", deviceName),
                        null);
                break;
            }

            case pair_target_busy: {
                showInformationDialog(MirrorApplication.getInstance().getString(2131887110));
                break;
            }

            case waiting_app_start: {
                showConnectingDialog(MirrorApplication.getInstance().getString(2131887166), deviceName);
                break;
            }

            case connect_fail: {
                showInformationDialog(MirrorApplication.getInstance().getString(2131886313));
                break;
            }

            case launch_fail_1001tvs: {
                // Two messages are joined with ". ", and in each one the product-name placeholder
                // is filled from a separate string resource.
                showInformationDialog(
                        MirrorApplication.getInstance().getString(2131886178).replace("[PRODUCT_NAME]", MirrorApplication.getInstance().getString(2131886180)) + ". " +
                                MirrorApplication.getInstance().getString(2131886179).replace("[PRODUCT_NAME]", MirrorApplication.getInstance().getString(2131886180)));
                break;
            }
            case deviceNoResponse:{
                showInformationDialogWithTitle(null,MirrorApplication.getInstance().getString(2131886399),notSupportDialogTag);

                break;
            }

        }
    }

    /**
     * dismiss all DialogFragments
     * @return fragment committed or dismiss dialogs now
     */
    public boolean dismissDialogs() {
        // Returns false only when dismissal is deferred. It then sets pendingShow and drops any
        // parked dialog, so onResume() dismisses instead of showing stale content.
        if (fragmentManager == null || !isActive || fragmentManager.isDestroyed()) return true;//dialog is not foreground,no need to dismiss

        // The saved state rules out dismissing now. The dismissal is recorded, and the dialog
        // waiting for onResume() is dropped.
        if (fragmentManager.isStateSaved()) {
            pendingShow.set(true);
            this.dialog = null;
            this.dialogTag = null;
            return false;
        }


        // Cleared before dismissing now, so a dismissal deferred earlier is not repeated in
        // onResume().
        pendingShow.set(false);

        List<Fragment> list = fragmentManager.getFragments();
        // Every DialogFragment in the manager is dismissed, including ones that this class did not
        // open.
        for (Fragment fragment : list) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
        return true;
    }


    /**
     * Replaces the fragment manager and activity reference, then observes the new lifecycle. An
     * observer added to an already resumed activity is brought up through onResume() at once,
     * which sets isActive.
     */
    public void attach(androidx.appcompat.app.AppCompatActivity activity) {
        this.fragmentManager = activity.getSupportFragmentManager();
        activityRef = new WeakReference(activity);
        lifecycleObserver = createLifecycleObserver();
        activity.getLifecycle().addObserver(lifecycleObserver);
    }
}
