/*
 * Playback control bar that inflates the preview_bar layout. It reports taps to one ButtonListener
 * as a ButtonType, reports finished seek drags to a SeekListener in milliseconds, and shows
 * position and duration. Play state lives in the play button's tag, 0 for paused and 1 for
 * playing, and taps, Stop and setPlaying keep it in step. setBarVisible switches between shown and
 * hidden with a short background color fade, using the controlPanel and backgroundView that the
 * owner assigns through the public fields.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import app.util.TimeUtils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;

import java.util.List;

import org.apache.log4j.Logger;

public class PreviewBar extends LinearLayout {
    private static Logger logger = Logger.getLogger("PreviewBar");

    private SeekBar seekBar;
    private View positionBar;
    private TextView durationText, currentTimeText;

    /**
     * The owner must set these before setBarVisible changes state, since it dereferences both.
     * popup is optional and is dismissed on hide when it is showing.
     */
    public View controlPanel, backgroundView;
    public PopupWindow popup;
    /**
     * True while the user drags the seek bar. setProgress skips updates during that time, so
     * playback ticks don't move the thumb under the finger.
     */
    public boolean seeking;
    /**
     * Starts false, so setBarVisible(true) does nothing until the bar has been hidden once.
     */
    public boolean hidden = false;

    private View controlBar;
    private ImageButton previousButton, nextButton, playPauseButton, playtoButton, settingButton, volumeButton,
            stopButton, playlistButton;

    private ButtonListener buttonListener;
    private SeekListener seekListener;
    private Runnable hideRunnable;
    /**
     * A Handler built with no arguments posts to the Looper of the thread that creates the view.
     * cancelHide removes any pending hideRunnable from it.
     */
    private Handler handler = new Handler();

    public interface ButtonListener {
        void onButtonClick(View view, ButtonType buttonType);
    }

    public interface SeekListener {
        void onSeek(View view, int progressInMillis);
    }

    public enum ButtonType {
        Play, Pause, Next, Previous, Playto, Setting, Volume, Stop, Playlist
    }

    public PreviewBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // With this as root, the layout's views become children of the bar, so the findViewById
        // calls below search them. The volume button is bound in bindSeekBar.
        LayoutInflater.from(getContext()).inflate(R.layout.preview_bar, this);
        bindSeekBar();
        bindButtons();
    }

    private void bindButtons() {
        controlBar = findViewById(R.id.control_bar);

        playPauseButton = (ImageButton) findViewById(R.id.play_button);
        // Tag 0 means paused. The cast below unboxes an Integer, so the tag must always be set as
        // an int.
        playPauseButton.setTag(0);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and tag flip before the listener is told. A paused button therefore
                // sends Play and shows the playing icon, and the next tap sends Pause.
                if ((int) playPauseButton.getTag() == 0) {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.button_playing));
                    playPauseButton.setTag(1);
                    if (buttonListener != null) {
                        buttonListener.onButtonClick(v, ButtonType.Play);
                    }
                } else {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.button_pause));
                    playPauseButton.setTag(0);
                    if (buttonListener != null) {
                        buttonListener.onButtonClick(v, ButtonType.Pause);
                    }
                }
            }
        });

        previousButton = (ImageButton) findViewById(R.id.back_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onButtonClick(v, ButtonType.Previous);
                }
            }
        });

        nextButton = (ImageButton) findViewById(R.id.forward_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onButtonClick(v, ButtonType.Next);
                }
            }
        });

        playtoButton = (ImageButton) findViewById(R.id.playto_button);
        playtoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onButtonClick(v, ButtonType.Playto);
                }
            }
        });

        settingButton = (ImageButton) findViewById(R.id.setting_button);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onButtonClick(v, ButtonType.Setting);
                }
            }
        });

        stopButton = (ImageButton) findViewById(R.id.stop_button);

        playlistButton = (ImageButton) findViewById(R.id.playlist_button);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonListener.onButtonClick(v, ButtonType.Playlist);
            }
        });

        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stop returns the play button to the paused state without sending Pause, then
                // sends Stop.
                if ((int) playPauseButton.getTag() != 0) {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.button_pause));
                    playPauseButton.setTag(0);
                }
                if (buttonListener != null) {
                    buttonListener.onButtonClick(v, ButtonType.Stop);
                }
            }
        });
    }

    private void bindSeekBar() {
        positionBar = findViewById(R.id.time_bar);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        currentTimeText = (TextView) findViewById(R.id.position);
        durationText = (TextView) findViewById(R.id.duration);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress counts whole seconds, and the label shows the midpoint of that
                    // second, e.g. 75 becomes 75500 ms. Only user drags update the label here;
                    // playback updates go through setProgress.
                    currentTimeText.setText(TimeUtils.durationToString(progress * 1000 + 500));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                if (seekListener != null) {
                    // Reported once the drag ends, in the same midpoint milliseconds, e.g.
                    // progress 75 gives 75500.
                    seekListener.onSeek(seekBar, seekBar.getProgress() * 1000 + 500);
                }
            }
        });
        volumeButton = (ImageButton) findViewById(R.id.volume);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onButtonClick(v, ButtonType.Volume);
                }
            }
        });
    }

    public void setBarVisible(boolean visible, boolean autoHide) {
        // Any pending hide is cancelled before the state changes. Calls that don't change the
        // hidden state do nothing else.
        cancelHide();
        if (visible) {
            if (hidden) {
                setVisibility(VISIBLE);
                controlPanel.setVisibility(VISIBLE);
                // ObjectAnimator drives setBackgroundColor on backgroundView, and ArgbEvaluator
                // blends the packed colors channel by channel over 200 ms, from black to white on
                // show.
                ObjectAnimator colorFade = ObjectAnimator.ofObject(backgroundView, "backgroundColor", new ArgbEvaluator(),
                        Color.BLACK, Color.WHITE);
                colorFade.setDuration(200);
                colorFade.start();
                hidden = false;
            }
        } else {
            if (!hidden) {
                if (popup != null && popup.isShowing()) {
                    try {
                        // A failed dismiss is logged and hiding continues.
                        popup.dismiss();
                    } catch (Exception e) {
                        logger.warn(e.toString());
                    }
                }

                setVisibility(GONE);
                controlPanel.setVisibility(GONE);

                // The reverse fade, from white to black, runs on hide.
                ObjectAnimator colorFade = ObjectAnimator.ofObject(backgroundView, "backgroundColor", new ArgbEvaluator(),
                        Color.WHITE, Color.BLACK);
                colorFade.setDuration(200);
                colorFade.start();
                hidden = true;
            }
        }
    }

    public void setStopButtonVisible(boolean visible) {
        // Stop and playlist swap in one slot. INVISIBLE keeps the hidden button's space, so nearby
        // buttons don't shift.
        if (visible) {
            stopButton.setVisibility(VISIBLE);
            playlistButton.setVisibility(INVISIBLE);
        } else {
            stopButton.setVisibility(INVISIBLE);
            playlistButton.setVisibility(VISIBLE);
        }
    }

    public void cancelHide() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    public void updatePlaylist(final int playlistSize, List medias) {
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
    }


    /**
     * Sets the icon and tag without notifying the listener, so the next tap sends the opposite
     * command, e.g. after setPlaying(true) a tap sends Pause.
     */
    public void setPlaying(boolean playing) {
        if (playing) {
            playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.button_playing));
            playPauseButton.setTag(1);
        } else {
            playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.button_pause));
            playPauseButton.setTag(0);
        }
    }

    /**
     * The YouTube screen's form: the play state and the length of the cast stream, which sets the
     * seek bar's range and the duration label.
     */
    public void setPlaying(boolean playing, int durationInMillis) {
        setPlaying(playing);
        // The max is in whole seconds and truncated, so 125999 ms gives 125, while the label shows
        // the full duration.
        seekBar.setMax(durationInMillis / 1000);
        durationText.setText(TimeUtils.durationToString(durationInMillis));
    }

    /**
     * enabled affects only the play button; the play state is applied either way.
     */
    public void setControlsEnabled(boolean enabled, boolean playing) {
        playPauseButton.setEnabled(enabled);
        setPlaying(playing);
    }

    /** Shows or hides the time bar: position, seek bar and duration. */
    public void setProgressVisible(boolean visible) {
        positionBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSeekable(boolean seekable) {
        seekBar.setEnabled(seekable);
    }

    public void setButtonVisible(ButtonType buttonType, boolean visible) {
        buttonOf(buttonType).setVisibility(visible ? VISIBLE : GONE);
    }

    public void setButtonActive(ButtonType buttonType, boolean active) {
        buttonOf(buttonType).setEnabled(active);
    }

    /**
     * Play and Pause both fall to the default case and map to the single play/pause button.
     */
    private ImageButton buttonOf(ButtonType buttonType) {
        switch (buttonType) {
            case Next:
                return nextButton;
            case Previous:
                return previousButton;
            case Playto:
                return playtoButton;
            case Setting:
                return settingButton;
            case Volume:
                return volumeButton;
            case Stop:
                return stopButton;
            case Playlist:
                return playlistButton;
            default:
                return playPauseButton;
        }
    }

    public void setDuration(boolean hasDuration, int durationInMillis) {
        // Without a duration, the time bar is hidden and the seek bar's max is left as it was.
        if (hasDuration) {
            seekBar.setMax(durationInMillis / 1000);
            durationText.setText(TimeUtils.durationToString(durationInMillis));
            positionBar.setVisibility(VISIBLE);
        } else {
            positionBar.setVisibility(GONE);
        }

    }

    public void setProgress(int millis) {
        if (!seeking) {
            // Rounds to the nearest second, e.g. 1499 ms to 1 and 1500 ms to 2. The label gets the
            // same +500 ms, matching the drag label.
            seekBar.setProgress((millis + 500) / 1000);
            currentTimeText.setText(TimeUtils.durationToString(millis + 500));
        }
    }

    public void setOnButtonListener(ButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void setOnSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public void setPositionBarBackground(int color) {
        positionBar.setBackgroundColor(color);
    }

    public void setVolumeButtonEnable(boolean enable) {
        if (volumeButton != null) {
            volumeButton.setEnabled(enable);
        }
    }
}
