/*
 * An empty fragment with no view or logic of its own, created through a static factory or the
 * no-argument constructor.
 */
package com.obtazo.swiftlink.mirror.fragment;

import androidx.fragment.app.Fragment;

/**
 * file receive
 */
public class ReceiveFileFragment extends Fragment
{

    public static ReceiveFileFragment newInstance() {
        return new ReceiveFileFragment();
    }

    public ReceiveFileFragment()
    {
        // Required empty public constructor
    }

}
