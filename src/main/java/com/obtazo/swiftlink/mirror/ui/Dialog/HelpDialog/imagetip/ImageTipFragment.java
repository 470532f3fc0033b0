/*
 * A single tip page that shows an image, a title and a description. newInstance copies a TipItem's
 * fields into the arguments, onCreate reads them back, and onViewCreated fills the views. Zero ids
 * and empty text are skipped, so the layout defaults stay. The description goes through
 * UiUtil.setClickableSpans, and an optional click listener is attached to it.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog.HelpDialog.imagetip;

import app.util.UiUtil;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtazo.swiftlink.mirror.R;

import tip.TipItem;

/*
 * 显示单个图文说明的 Fragment
 * */
public class ImageTipFragment extends Fragment {
    /**
     * Keys shared by newInstance, which writes the arguments, and onCreate, which reads them.
     */
    private static final String IMAGE_RESOURCE_ID = "IMAGE_RESOURCE_ID";
    private static final String TITLE_RESOURCE_ID = "TITLE_RESOURCE_ID";
    private static final String DESCRIPTION_TEXT = "DES_RESOURCE_ID";
    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private int imageResId;
    private int titleResId;
    private String description;
    /**
     * Kept only as a field, so a recreated fragment has null here and its description gets no
     * listener.
     */
    private View.OnClickListener clickListener;

    public ImageTipFragment() {
        // Required empty public constructor
    }

    public static ImageTipFragment newInstance(TipItem tipItem) {
        ImageTipFragment fragment = new ImageTipFragment();
        Bundle args = new Bundle();
        args.putInt(IMAGE_RESOURCE_ID, tipItem.getImageResId());
        args.putInt(TITLE_RESOURCE_ID, tipItem.getTitleResId());
        // The key's value still reads "DES_RESOURCE_ID", but it holds the description text itself.
        args.putString(DESCRIPTION_TEXT, tipItem.getDescription());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes effect only if called before onViewCreated, which is where the listener is attached.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the ids stay 0 and the description stays null, so onViewCreated sets
        // nothing.
        if (getArguments() != null) {
            imageResId = getArguments().getInt(IMAGE_RESOURCE_ID);
            titleResId = getArguments().getInt(TITLE_RESOURCE_ID);
            description = getArguments().getString(DESCRIPTION_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_image_tip, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = view.findViewById(R.id.item_image);
        titleView = view.findViewById(R.id.item_title);
        descriptionView = view.findViewById(R.id.item_des);


        // 0 is never a valid resource id, so the layout's own image and title are kept.
        if (imageResId != 0) {
            imageView.setImageResource(imageResId);
        }

        if (titleResId != 0) {
            titleView.setText(titleResId);
        }

        // isEmpty treats null and "" alike, so neither spans nor the listener are applied without
        // text.
        if (!TextUtils.isEmpty(description)) {
            // 设置超链接样式
            UiUtil.setClickableSpans(descriptionView, description, getResources().getColor(R.color.home_news_label_tv), null);

            // The listener is attached only in this branch, so an empty description never receives
            // it.
            if (clickListener != null) {
                descriptionView.setOnClickListener(clickListener);
            }

        }
    }
}
