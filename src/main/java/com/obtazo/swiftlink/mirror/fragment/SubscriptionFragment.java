/*
 * Shows a screen built only from the fragment_subscription layout, with no fields or view logic;
 * the framework calls onCreate before onCreateView, whose returned view becomes the fragment's
 * content.
 */
package com.obtazo.swiftlink.mirror.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obtazo.swiftlink.mirror.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SubscriptionFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call is required, because the fragment framework throws an exception when
        // it is skipped.
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Passing false for attachToRoot lets the fragment manager add the returned view to the
     * container itself, since attaching it here would give it a parent twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_subscription, container, false);
    }

}
