package com.obtazo.swiftlink.mirror.ui.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class DialogDismisser {
    /**
     * A dialog is dismissed only when resumed. Otherwise the fragment found under the tag is
     * removed directly by the manager.
     */
    public static void dismissByTag(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            if (fragment instanceof DialogFragment) {
                DialogFragment dialogFragment = (DialogFragment) fragment;
                if (dialogFragment.isResumed()) {
                    dialogFragment.dismiss();
                    return;
                }
            }

            manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }
}
