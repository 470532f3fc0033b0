package com.obtazo.swiftlink.mirror.ui.filepicker;

import app.util.FileUtils;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.R;

import java.io.File;

/**
 * One page per file. Video files play in the VideoView with a MediaController. Anything else is
 * loaded through Glide into the ImageView.
 */
public class ViewPagerFragment extends Fragment {
    ImageView imageView;
    VideoView videoView;
    MediaController mediaController;
    File file;

    public static ViewPagerFragment newInstance(String path) {
        ViewPagerFragment fragment = new ViewPagerFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read back in onCreate.
        bundle.putSerializable("DATA_FILE_PATH", path);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            return;
        }
        String filePath = getArguments().getString("DATA_FILE_PATH");
        // A missing or empty path leaves file null.
        if (!TextUtils.isEmpty(filePath)) {
            file = new File(filePath);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentRoot = inflater.inflate(R.layout.item_file, null);
        imageView = (ImageView) fragmentRoot.findViewById(R.id.iv_loading_image);
        videoView = (VideoView) fragmentRoot.findViewById(R.id.video_view);
        if (FileUtils.isVideo(file)) {
            videoView.stopPlayback();
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(file.getAbsolutePath());
            // Playback starts as soon as the media is prepared, without a tap.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            imageView.setVisibility(View.GONE);
            mediaController = new MediaController(getActivity());
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        } else {
            // Non-video pages stop any playback and hide the video view, so only the image shows.
            videoView.pause();
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(getActivity())
               .load(file)
               .into(imageView);
        }
        return fragmentRoot;
    }

    @Override
    public void onStop() {
        // Playback stops whenever the page stops. The controller is hidden and dropped here.
        // onCreateView builds a new one for video files.
        if (videoView != null)
            videoView.stopPlayback();
        if (mediaController != null)  {
            mediaController.hide(); // 隐藏控制器
            mediaController = null; // 释放引用
        }
        super.onStop();
    }

}
