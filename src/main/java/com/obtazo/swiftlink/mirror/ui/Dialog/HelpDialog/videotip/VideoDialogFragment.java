/*
 * Plays a muted, looping video from a raw resource inside a bottom-anchored dialog, with a
 * ViewPager2 of pages and tab icons below it. The TextureView's surface callbacks create the
 * MediaPlayer when a surface exists and release it when the surface goes away. When preparation
 * finishes, the player is started and the video is scaled to keep its aspect ratio. A 10 ms
 * main-thread loop mirrors playback position into the SeekBar and time labels, and the seek
 * listener pauses that loop through shared flags. Touches on the video drive the pager with fake
 * drags, while the fullscreen toggle rewrites layout params and window flags that onStart resets
 * on every start.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog.HelpDialog.videotip;

import app.util.UiUtil;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.obtazo.swiftlink.mirror.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import adapter.ClientManager;

/**
 * Implements the surface listener itself, so the player's lifetime follows the TextureView's
 * surface rather than the fragment's view callbacks.
 */
public class VideoDialogFragment extends DialogFragment implements TextureView.SurfaceTextureListener {

    private ConstraintLayout controlsLayout;
    private View containerView;
    private TextureView textureView;
    private ImageView toggleButton;
    private ImageView closeButton;
    private ImageView playButton;
    private ViewPager2 viewPager;
    private ImageView tabIconFirst, tabIconSecond, tabIconThird, tabIconFourth, tabIconFifth;
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private TextView currentTimeText, durationText;
    private int rawResId;
    /**
     * Main-looper handler that runs progressRunnable. It is created in onViewCreated, so it is
     * null before then.
     */
    private Handler handler;
    private GestureDetector gestureDetector;
    /**
     * Chooses which branch onFullscreenClick takes. While true, onOutsideTouch ignores taps.
     */
    private boolean fullscreen = false;
    /**
     * Stay 0 until onVideoPrepared reads the real size, which makes applyVideoTransform a no-op
     * before preparation.
     */
    private int videoWidth = 0, videoHeight = 0;
    /**
     * Kept so onSurfaceTextureDestroyed can release the Surface wrapped around the SurfaceTexture.
     */
    private Surface videoSurface;

    /**
     * True while the user drags the SeekBar, which freezes progressRunnable so it doesn't
     * overwrite the thumb position.
     */
    private boolean seeking = false;
    /**
     * Remembers whether playback was running when a drag began, so onStopTrackingTouch resumes
     * only in that case.
     */
    private boolean wasPlaying = false;
    /**
     * Target of the last seek on pre-O devices, or -1 when no seek is pending. The progress loop
     * waits until playback passes it.
     */
    private int seekPosition = -1;
    /**
     * Reposts itself every 10 ms from onViewCreated until onDestroyView removes it. UI updates
     * only happen while a player exists, no drag is active, and it is playing.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && !seeking) {
                int pos = mediaPlayer.getCurrentPosition();
                // After a pre-O seek, getCurrentPosition can still report the old position for a
                // while, so the bar is not updated until playback moves past the target. Example:
                // a seek to 40000 ms while the position still reads 12000 keeps retrying.
                if(pos <= seekPosition){
                    handler.postDelayed(this, 10);
                    return;
                }
                // Clearing the target once passed lets later positions, including a loop back to
                // 0, update the bar normally.
                if(seekPosition >= 0)
                    seekPosition = -1;

                if (mediaPlayer.isPlaying()) {
                    int duration = mediaPlayer.getDuration();

                    // Progress is on a 0 to 1000 scale. Example: pos 15000 ms of duration 60000 ms
                    // gives 15000*1000/60000 = 250.
                    seekBar.setProgress(pos * 1000 / duration);

                    updateTimeLabels(pos, mediaPlayer.getDuration());
                }
            }
            // Reposted on every path, including when no player exists yet, so updates start as
            // soon as one is prepared.
            handler.postDelayed(this, 10); // update every 10 ms
        }
    };

    GestureDetector tapDetector = new GestureDetector(getContext(),new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
            togglePlayback();
            return true;
        }
    });

    /**
     * Puts the resource id in the arguments Bundle so onCreate can read it back, including when
     * the fragment is recreated.
     */
    public static VideoDialogFragment newInstance(int rawResId) {
        VideoDialogFragment fragment = new VideoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("raw_res_id", rawResId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Page data handed to the pager adapter. Its size also decides how many tab icons stay
     * visible, so setItems must be called before the view is created.
     */
    private ArrayList items = new ArrayList<>();

    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses STYLE_NORMAL with the app theme. Window size, gravity and flags are set later in
        // onStart and the fullscreen methods.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);

        if (getArguments() != null) {
            // Without arguments, rawResId stays 0.
            rawResId = getArguments().getInt("raw_res_id");
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_video_container, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        containerView = view.findViewById(R.id.container);
        textureView = view.findViewById(R.id.video_view);
        toggleButton = view.findViewById(R.id.toggle_button);
        closeButton = view.findViewById(R.id.close_button);
        playButton = view.findViewById(R.id.btn_play);
        viewPager = view.findViewById(R.id.viewPager);
        controlsLayout = view.findViewById(R.id.controls_layout);
        seekBar = view.findViewById(R.id.seek_bar);
        currentTimeText = view.findViewById(R.id.current_time);
        durationText = view.findViewById(R.id.duration_time);

        // Registered before the surface exists, so onSurfaceTextureAvailable fires once the view
        // is laid out and creates the player.
        textureView.setSurfaceTextureListener(this);

        handler = new Handler(Looper.getMainLooper());


        // initControls runs before bindViews, so the gesture listener captures the viewPager field
        // found above, which bindViews looks up again.
        initControls();
        bindViews(view);

        // Starts the progress loop right away. It idles until mediaPlayer is set and playing.
        handler.post(progressRunnable);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initControls() {
        // Setup SeekBar listener
        setupSeekBar();

        // Make sure the texture view can receive touches
        textureView.setClickable(true);

        // Play/pause toggle
        playButton.setOnClickListener(this::onPlayClick);

        // Fullscreen toggle
        toggleButton.setOnClickListener(this::onFullscreenClick);

        // Close button
        closeButton.setOnClickListener(this::onCloseClick);

        // Gesture detector for swipes and taps on the video
        gestureDetector = new GestureDetector(requireContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Starts a fake drag on every press and returns true, so the detector keeps
                // receiving the rest of the gesture.
                viewPager.beginFakeDrag();  // take touch
                return true;    // allow more events
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (viewPager.isFakeDragging()) {
                    // distanceX is the previous x minus the current x, so it is negated to move
                    // the pages in the same direction as the finger.
                    viewPager.fakeDragBy(-distanceX);  // manual swipe
                }
                return true;
            }

            // A tap without movement toggles play and pause. The fake drag started in onDown is
            // still ended by the touch listener on ACTION_UP.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Handle tap next to swipe
                togglePlayback();
                return true;
            }
        });

        // Attach touch listener to TextureView
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = gestureDetector.onTouchEvent(event);
                int action = event.getAction();

                // Ending the fake drag on both up and cancel lets the pager settle on a page even
                // when the gesture is interrupted.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (viewPager.isFakeDragging()) {
                        viewPager.endFakeDrag();  // snap to page
                    }
                }
                // Returns the detector's result. Because onDown returns true, the view keeps the
                // whole touch stream.
                return handled;
            }
        });
    }

    private void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaPlayer != null) {
                    // Converts the 0 to 1000 progress back to milliseconds for a live label
                    // preview without seeking. Example: progress 500 of 80000 ms gives 40000 ms,
                    // shown as "00:40".
                    int newPos = (int) (((double) seekBar.getProgress()/1000.0) * mediaPlayer.getDuration());
                    updateTimeLabels(newPos, mediaPlayer.getDuration());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Set before pausing so the progress loop stops writing to the bar during the
                // drag.
                seeking = true;

                if (mediaPlayer != null) {
                    wasPlaying = mediaPlayer.isPlaying();
                    // Pauses while dragging. Whether it was playing was recorded just above.
                    mediaPlayer.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    // On API 26 and later, SEEK_CLOSEST asks for the exact frame, so no position
                    // gate is used. Older versions use the one-argument seekTo and record the
                    // target in seekPosition.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        mediaPlayer.seekTo((int) (((double) seekBar.getProgress() / 1000.0) * mediaPlayer.getDuration()), MediaPlayer.SEEK_CLOSEST);
                    else {
                        mediaPlayer.seekTo((int) (((double) seekBar.getProgress() / 1000.0) * mediaPlayer.getDuration()));
                        seekPosition =(int) (((double) seekBar.getProgress() / 1000.0) * mediaPlayer.getDuration());
                    }

                    // Resumes only if playback was running when the drag started. A paused video
                    // stays paused after seeking.
                    if (wasPlaying) {
                        mediaPlayer.start();
                    }
                }
                // Cleared last, so the progress loop resumes only after the seek has been issued.
                seeking = false;
            }
        });
    }

    private void bindViews(View root) {
        viewPager = root.findViewById(R.id.viewPager);
        // Keeps up to four pages on each side of the current one alive, which covers all five
        // tabs.
        if(viewPager != null)
            viewPager.setOffscreenPageLimit(4);
        tabIconFirst = root.findViewById(R.id.tab_icon_first);
        tabIconSecond = root.findViewById(R.id.tab_icon_second);
        tabIconThird = root.findViewById(R.id.tab_icon_third);
        tabIconFourth = root.findViewById(R.id.tab_icon_fourth);
        tabIconFifth = root.findViewById(R.id.tab_icon_fifth);


        // With three items the last two icons are hidden, and with four the last one. Any other
        // size leaves all five visible.
        if (items.size() == 3) {
            tabIconFourth.setVisibility(View.GONE);
            tabIconFifth.setVisibility(View.GONE);
        } else if (items.size() == 4) {
            tabIconFifth.setVisibility(View.GONE);
        }

        // Marks the first tab before the adapter is attached. Later selections come from
        // onPageSelected.
        updateTabs(0);
        ClientManager adapter = new ClientManager(requireContext(), items);
        adapter.initialize();
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        });
    }




    private void updateTabs(int pos) {
        // Ignores positions outside the item list. With an empty list every position returns here,
        // so no tab is selected.
        if (pos < 0 || pos > items.size() - 1) return;

        // Clears every icon first, so exactly one is selected for positions 0 to 4. Higher
        // in-range positions leave none selected.
        tabIconFirst.setSelected(false);
        tabIconSecond.setSelected(false);
        tabIconThird.setSelected(false);
        tabIconFourth.setSelected(false);
        tabIconFifth.setSelected(false);

        switch (pos) {
            case 0: tabIconFirst.setSelected(true); break;
            case 1: tabIconSecond.setSelected(true); break;
            case 2: tabIconThird.setSelected(true); break;
            case 3: tabIconFourth.setSelected(true); break;
            case 4: tabIconFifth.setSelected(true); break;
        }
    }

    // ---------------- Button Handlers ----------------
    private void onPlayClick(View v) {
        togglePlayback();
    }

    private void onFullscreenClick(View v) {
        if (fullscreen) exitFullscreen();
        else enterFullscreen();
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private boolean onOutsideTouch(View v, MotionEvent event) {
        // Only presses in windowed mode count. Fullscreen fills the window, so no tap can land
        // above the container.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !fullscreen) {
            if (containerView != null) {
                int[] loc = new int[2];
                containerView.getLocationOnScreen(loc);
                int containerTop = loc[1];
                // The decor view covers the whole screen, so a press with a raw y above the
                // container's top edge is outside the video panel. Example: with the container top
                // at 600 px, a press at y 300 dismisses.
                if ((int) event.getRawY() < containerTop) {
                    dismiss();
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------- Fullscreen ----------------
    private void enterFullscreen() {
        // Set first so onOutsideTouch and the next toggle click see the new mode.
        fullscreen = true;
        showControls();

        // Fullscreen container
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        params.topMargin = 0;
        containerView.setLayoutParams(params);

        // Replaces the rounded windowed background with a solid color. exitFullscreen restores the
        // drawable.
        containerView.setBackground(new ColorDrawable(requireContext().getColor(R.color.fullscreen_background)));

        // Hide UI
        viewPager.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.GONE);

        // Toggle button → exit
        toggleButton.setImageResource(R.drawable.img_video_shrink);
        int white = requireContext().getColor(R.color.fullscreen_white);
        closeButton.setColorFilter(white);
        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) toggleButton.getLayoutParams();
        params2.leftMargin = (int) UiUtil.dpToPx(requireContext(), 20);
        params2.topMargin = (int) UiUtil.dpToPx(requireContext(), 25);
        toggleButton.setLayoutParams(params2);
        ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
        params3.rightMargin = (int) UiUtil.dpToPx(requireContext(), 15);
        params3.topMargin = (int) UiUtil.dpToPx(requireContext(), 25);
        closeButton.setLayoutParams(params3);

        // ✅ Enable immersive fullscreen
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Outside taps must not cancel the dialog while it fills the screen.
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null) {
                // Removes the dim behind the window. exitFullscreen adds it back with a 0.6
                // amount.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.setDecorFitsSystemWindows(false);
                    WindowInsetsController controller = window.getInsetsController();
                    if (controller != null) {
                        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    }
                } else {
                    window.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        }
    }

    private void exitFullscreen() {
        // Also runs from onStart, so every start resets the dialog to windowed mode even if it was
        // fullscreen before.
        fullscreen = false;
        hideControls();
        // Restore container (75% height)
        int height = (int) (requireContext().getResources().getDisplayMetrics().heightPixels * 0.75);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                height
        );
        params.gravity = Gravity.BOTTOM;
        containerView.setLayoutParams(params);

        // Toggle button → enter
        toggleButton.setImageResource(R.drawable.video_btn_full_screen);
        closeButton.setColorFilter(null);
        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) toggleButton.getLayoutParams();
        params2.leftMargin = (int) UiUtil.dpToPx(requireContext(), 28);
        params2.topMargin = (int) UiUtil.dpToPx(requireContext(), 18);
        toggleButton.setLayoutParams(params2);
        ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
        params3.rightMargin = (int) UiUtil.dpToPx(requireContext(), 28);
        params3.topMargin = (int) UiUtil.dpToPx(requireContext(), 18);
        closeButton.setLayoutParams(params3);

        // Restore background + UI
        containerView.setBackgroundResource(R.drawable.dialog_corner_radius); // back to original rounded background
        viewPager.setVisibility(View.VISIBLE);
        controlsLayout.setVisibility(View.VISIBLE);

        // ✅ Restore window flags and system bars
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Windowed mode allows outside taps to cancel the dialog again, matching onStart.
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // Restores the dim that enterFullscreen cleared.
                window.setDimAmount(0.6f);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.setDecorFitsSystemWindows(true);
                    WindowInsetsController controller = window.getInsetsController();
                    if (controller != null) {
                        controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    }
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        }


    }

    private void showControls() {
        // Show SeekBar & times
        seekBar.setVisibility(View.VISIBLE);
        currentTimeText.setVisibility(View.VISIBLE);
        durationText.setVisibility(View.VISIBLE);
    }

    private void hideControls() {
        // Hide SeekBar & times
        seekBar.setVisibility(View.GONE);
        currentTimeText.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);
    }

    private void updateTimeLabels(int pos, int dur) {
        currentTimeText.setText(formatTime(pos));
        durationText.setText(formatTime(dur));
    }

    private String formatTime(int ms) {
        // Minutes are taken modulo 60, so hours are dropped. Example: 125000 ms gives 2 min 5 s,
        // shown as "02:05", and 3725000 ms is shown the same way.
        int seconds = (ms/1000) % 60;
        int minutes = (ms/(1000 * 60)) % 60;
        // The default locale is used for digit formatting, with two-digit zero-padded fields.
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }


    @Override
    public void onDestroyView() {
        // Stops the 10 ms loop before the player is released, so no callback remains queued on the
        // main looper after the view is gone.
        if (handler != null) handler.removeCallbacks(progressRunnable);
        releaseMediaPlayer();
        super.onDestroyView();
    }

    private void releaseMediaPlayer() {
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Can be reached twice, from onSurfaceTextureDestroyed and onDestroyView. Setting
                // the field to null makes the second call skip the release.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    mediaPlayer.release();
                    // Nulling the field also makes the progress loop and the button handlers skip
                    // the released player.
                    mediaPlayer = null;
                }
            }
        }.run();
    }

    // ---------------- Video Transform ----------------
    private void applyVideoTransform(int viewWidth, int viewHeight) {
        // Returns without changes before the video size is known or while the view has no size.
        if (videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) return;

        double videoRatio = (double) videoWidth / (double) videoHeight;
        double viewRatio = (double) viewWidth / (double) viewHeight;

        float scaleX, scaleY;

        // TextureView stretches the frame to fill the view, so the axis with extra room is shrunk.
        // Example: a 1920x1080 video (ratio 1.778) in a 1080x1800 view (0.6) keeps the full width,
        // and scaleY = (int)(1080/1.778) / 1800 = 607/1800 ≈ 0.337.
        if (videoRatio > viewRatio) {
            // Fit width
            scaleX = 1f;
            // The fitted height is truncated to whole pixels before it is divided by the view
            // height.
            scaleY = (int) ((double) viewWidth / videoRatio) / (float) viewHeight;
        } else {
            // Fit height
            scaleX = (int) ((double) viewHeight * videoRatio) / (float) viewWidth;
            scaleY = 1f;
        }

        Matrix matrix = new Matrix();
        // Scaling around the view center leaves equal empty bands on both sides. Example in the
        // other branch: a 1080x1920 video in a 1080x1000 view gives scaleX = 562/1080 ≈ 0.52.
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        textureView.setTransform(matrix);
    }

    // ---------------- Play/Pause ----------------
    private void togglePlayback() {
        // The play button's visibility serves as the playback state. Visible means paused, so a
        // tap hides it and starts playback, and the next tap shows it and pauses.
        if (playButton.getVisibility() == View.VISIBLE) {
            playButton.setVisibility(View.GONE);
            if (mediaPlayer != null) mediaPlayer.start();
        } else {
            playButton.setVisibility(View.VISIBLE);
            if (mediaPlayer != null) mediaPlayer.pause();
        }
    }

    // ---------------- Dialog Settings ----------------
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Windowed mode starts out cancelable by outside taps. enterFullscreen turns this off.
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setWindowAnimations(R.style.DialogSlideAnim);
                if (Build.VERSION.SDK_INT >= 28) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(lp);
                }
                // Make dialog fill the window.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                // The window fills the screen, so the bottom gravity and the 75% container from
                // exitFullscreen leave the top quarter as the area that dismisses on tap.
                window.setGravity(Gravity.BOTTOM);

                // Presses that no child view consumes reach the decor view, where onOutsideTouch
                // checks whether they fall above the container.
                window.getDecorView().setOnTouchListener(this::onOutsideTouch);
            }
        }
        // Applies the windowed layout, margins, dim and system bars on every start.
        exitFullscreen();

    }

    // ---------------- TextureView Callbacks ----------------
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Surface surface = new Surface(surfaceTexture);
        videoSurface = surface;
        try {
            mediaPlayer = new MediaPlayer();
            Uri videoUri = Uri.parse("android.resource://" + requireContext().getPackageName() + "/" + rawResId);
            mediaPlayer.setDataSource(requireContext(), videoUri);
            mediaPlayer.setSurface(surface);
            // Looping and zero volume make the clip play silently on repeat.
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setOnPreparedListener(this::onVideoPrepared);
            // Prepares asynchronously so the main thread isn't blocked. Playback begins in
            // onVideoPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releaseMediaPlayer();
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself after the
        // player and the Surface are released here.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Recomputes the aspect-fit scale for the new view size, using the stored video size.
        applyVideoTransform(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    private void onVideoPrepared(MediaPlayer mp) {
        // Records the video's dimensions so applyVideoTransform and later size changes can compute
        // the ratio.
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        // Uses the view's current size, since onSurfaceTextureSizeChanged fires only on later
        // resizes.
        applyVideoTransform(textureView.getWidth(), textureView.getHeight());
        // Starts playback automatically once prepared, whatever the play button's visibility is at
        // that moment.
        mp.start();
    }
}
