/*
 * Shows a video thumbnail and a now-rendering line while the video plays on a remote renderer, and
 * turns renderer callbacks into EventBus events. The first play calls startPlayback, which makes
 * this view the renderer's listener and calls playItem; later plays resume the renderer. prepare
 * or a duration report marks the item rendered. After that, ticks become SeekEvents and seekTo,
 * pause and stop are forwarded to the renderer. A failure or STOPPED calls reset and posts an
 * error or finish event, and PAUSE posts a PauseEvent.
 */
package app.remote;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.ImgView.GlideImageView;

import org.apache.log4j.Logger;

import org.greenrobot.eventbus.EventBus;
import app.cast.Renderer;
import events.ErrorEvent;
import events.ErrorType;
import events.MediaFinishEvent;
import events.MediaStartEvent;
import events.PauseEvent;
import events.SeekEvent;
import app.util.TimeUtils;

public class VideoRemoteView extends LinearLayout implements RemoteController, RemoteListener {
	private static Logger logger = Logger.getLogger("VideoRemoteFragment");

	protected MediaNode node;
	protected MediaNode nextNode;
	protected Renderer renderer;
	protected boolean playing = false;
	/**
	 * Set by prepare or a duration report. It gates ticks, seeks, pause and stop, and decides
	 * whether play restarts or resumes.
	 */
	protected boolean rendered = false;
	/**
	 * Holds the last reported duration, which is sent with MediaStartEvent.
	 */
	protected int position = 0;
	protected RenderSettings.SourceType sourceType = RenderSettings.SourceType.LocalVideo;
	protected RenderSettings.Quality quality = RenderSettings.Quality.High;
	protected RenderSettings.AutoMode autoMode = RenderSettings.AutoMode.Auto;

	protected TextView statusText;
	protected GlideImageView thumbnailView;
	Context context;
	boolean visible = true;

	public VideoRemoteView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.fragment_video_remote, this);

		statusText = (TextView) findViewById(R.id.status_text);
		thumbnailView = (GlideImageView) findViewById(R.id.video_thumbnail);
	}

	/**
	 * Invoked when the renderer changed its state. Reports errors, pauses and the end of the media.
	 */
	@Override
	public void onStatusChanged(PlayerState playerState, PlayResult playResult) {
		if (playResult != PlayResult.Success) {
			reset();
			EventBus.getDefault().post(new ErrorEvent(node, true, PlayResult.Error_LimitationOfRender == playResult ? ErrorType.Error_LimitationOfRender : ErrorType.Unknow));
		} else if (playerState == PlayerState.PLAYING) {

		} else if (playerState == PlayerState.PAUSE) {
			EventBus.getDefault().post(new PauseEvent(node));
		} else if (playerState == PlayerState.STOPPED) {
			reset();
			EventBus.getDefault().post(new MediaFinishEvent(node));
		}
	}

	@Override
	public void prepare() {
		rendered = true;
	}

	@Override
	public void onDurationChanged(final long length) {
		rendered = true;
		// The cast to int keeps values only up to Integer.MAX_VALUE. MediaStartEvent is sent only
		// while playing.
		position = (int) length;
		if (!playing) {
			return;
		}

		EventBus.getDefault().post(new MediaStartEvent(node, position));
	}

	@Override
	public void onTick(long pos) {
		if (!rendered) {
			return;
		}

		// Ticks that arrive before rendered are dropped above.
		EventBus.getDefault().post(new SeekEvent(node, (int) pos));
	}

	@Override
	public void seekTo(final int pos) {
		if (!rendered || renderer == null) {
			return;
		}
		// The position is converted by TimeUtils.durationToString and sent through seekTo.
		renderer.seekTo(TimeUtils.durationToString(pos));
	}

	@Override
	public void clear() {

	}

	protected void startPlayback() {
		if (renderer == null || node == null) {
			return;
		}

		// Cleared so the next prepare or duration report marks this item as rendered.
		rendered = false;

		renderer.setListener(this);

		if (renderer.isConnected()) {
			// The [DEVICE_NAME] placeholder in the string resource is replaced by the renderer's
			// name.
			String text = getResources().getString(R.string.NOW_RENDERING).replace("[DEVICE_NAME]", renderer.getName());
			if (statusText != null) {
				statusText.setText(text);
				statusText.setVisibility(VISIBLE);
			}
		}
		renderer.playItem(node);
	}

	protected void renderNode() {
		// Only refreshes the thumbnail and status text. Playback itself starts in startPlayback.
		if (node != null) {
			thumbnailView.loadFileWithPlaceholder(node.getFile(), 0);
		}

		if (renderer != null && renderer.isConnected()) {
			String text = getResources().getString(R.string.NOW_RENDERING).replace("[DEVICE_NAME]", renderer.getName());
			statusText.setText(text);
		}
	}

	public void reset() {
		// playing is cleared every time. rendered is cleared only when a renderer is set.
		playing = false;

		if (!rendered || renderer == null) {
			return;
		}

		rendered = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching refreshes the preview for a node that was set before attachment.
		renderNode();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		thumbnailView.setImageResource(0);
	}

	@Override
	public void pause() {
		playing = false;
		// The renderer is paused only after rendering was reported. Otherwise pause just clears
		// playing.
		if (rendered && renderer != null) {
			renderer.pause();
		}
	}
	@Override
	public void play() {
		try {
			playing = true;

			// An item that is not yet rendered gets a full playItem. Otherwise the renderer
			// resumes.
			if (!rendered) {
				startPlayback();
			} else if (renderer != null) {
				renderer.play();
			}
		} catch (Exception e) {
			logger.error("Exception on play, exception = " + e);
		}
	}

	public void setNextNode(MediaNode node) {
		this.nextNode = node;
	}

	public void setViewPager(ViewPager viewPager) {

	}

	@Override
	public void setNode(MediaNode node) {
		this.node = node;
		sourceType = RenderSettings.SourceType.LocalVideo;
		// Any non-null node selects the MHVideo settings; only a null node uses LocalVideo.
		if (node != null) {
			sourceType = RenderSettings.SourceType.MHVideo;
		}
		quality = RenderSettings.getInstance(sourceType).getQuality();
		autoMode = RenderSettings.getInstance(sourceType).getAutoMode();

		if (isAttachedToWindow()) {
			renderNode();
		}
	}

	@Override
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {
		playing = false;
		if (rendered && renderer != null) {
			// rendered is cleared only here, after the renderer has been told to stop.
			renderer.stop();
			rendered = false;
		}
	}
}
