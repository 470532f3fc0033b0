/*
 * Shows a local photo in a gesture view that can be zoomed and rotated, casts the same photo to a
 * remote renderer, and advances to the next item after a timed delay. setNode stores the node and
 * loads a preview with Glide once the view is attached. play calls renderNode, which registers
 * this view as the renderer's listener, hands the file path and current rotation to the DLNA HTTP
 * server, and asks the renderer to play. The first PLAYING status sets rendered, and scheduleNext
 * then posts a MediaFinishEvent after the configured photo duration. pause and stop cancel that
 * timer, and all renderer callbacks are re-posted to the view's handler.
 */
package app.remote;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.R;

import org.apache.log4j.Logger;

import org.greenrobot.eventbus.EventBus;
import app.cast.Renderer;
import events.ErrorEvent;
import events.ErrorType;
import events.MediaFinishEvent;
import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.StateController;
import dlna.DlnaManager;

public class ImageRemoteView extends LinearLayout implements RemoteController, RemoteListener {

	private static Logger log = Logger.getLogger("ImageRemoteFragment");

	protected MediaNode node;
	protected Renderer renderer;
	protected Handler handler;
	/**
	 * The queued MediaFinishEvent post. It is non-null only while a timer is waiting on handler,
	 * so scheduleNext never queues a second one and pause or stop can remove it.
	 */
	protected Runnable pendingRunnable;
	/**
	 * Set by play and cleared by pause and stop. scheduleNext only arms the timer while this is
	 * true.
	 */
	protected boolean playing = false;
	/**
	 * True once the renderer has reported PLAYING for the current render. renderNode clears it, so
	 * the next PLAYING report goes through scheduleNext again.
	 */
	protected boolean rendered = false;
	protected RenderSettings.SourceType sourceType = RenderSettings.SourceType.LocalPhoto;
	protected RenderSettings.Quality quality = RenderSettings.Quality.High;
	protected RenderSettings.Resolution resolution = RenderSettings.Resolution.FullHD;
	protected View loadingView;
	protected GestureImageView imageView;

	private int delayMillis = 1000;
	/**
	 * Time in milliseconds of the last landscape or portrait change seen while started.
	 */
	private long configChangeTime = 0;
	private long startTime = 0;
	private long holdDuration = 1500;

	private boolean started = false;

	boolean enabled = false;
	boolean ready = true;

	/**
	 * Quarter-turn rotation in degrees (0, 90, 180 or 270) that renderNode passes to the HTTP
	 * server together with the image path.
	 */
	private int rotation = 0;

	private float scale;
	private float offsetX;
	private float offsetY;

	private boolean dirty = false;

	public ImageRemoteView(Context context) {
		super(context);
		scale = 1.0f;
		offsetX = 0.0f;
		offsetY = 0.0f;
		initView();
		// Handler() binds to the looper of the thread that constructs the view. Every renderer
		// callback is re-posted through it.
		handler = new Handler();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.fragment_image_remote, this);
		loadingView = findViewById(R.id.loading);
		loadingView.setVisibility(GONE);

		imageView = findViewById(R.id.picture);
		// Rotation is enabled so the user can turn the photo by hand. On release, onUpOrCancel
		// reads the angle from the controller state.
		imageView.getController().getSettings().setRotationEnabled(true);
		imageView.getController().getSettings().setRestrictRotation(true);
		imageView.getController().getSettings().enableGestures();
		imageView.getController().setOnGesturesListener(new GestureController.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent event) {

			}

			// snap the rotation to a quarter turn and render again when it changed
			@Override
			public void onUpOrCancel(MotionEvent event) {
				// Example: a released angle of -80 becomes 280 in angleToRotation and maps to 270.
				int rot = angleToRotation(getRotateAngle());
				if (ImageRemoteView.this.rotation != rot) {
					ImageRemoteView.this.rotation = rot;
					// renderNode clears rendered and replays the node with the new rotation. An
					// already pending timer is left running.
					renderNode();
				}
			}

			@Override
			public boolean onDoubleTap(MotionEvent event) {
				log.error("event text onDoubleTap");

				return super.onDoubleTap(event);
			}

			@Override
			public void onDown(MotionEvent event) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				return false;
			}
		});
	}

	/**
	 * Invoked when the renderer changed its state. Reports errors and, once the
	 * photo is shown, schedules the switch to the next item.
	 */
	@Override
	public void onStatusChanged(final PlayerState status, PlayResult playResult) {
		// stop() clears rendered and any pending timer before the error is posted. The state
		// that came with a failed result is not handled.
		if (playResult != PlayResult.Success) {
			// Failures are handled on the handler's thread, so stop and the error event run there
			// rather than on the caller's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					stop();
					EventBus.getDefault().post(new ErrorEvent(node, true, PlayResult.Error_LimitationOfRender == playResult ? ErrorType.Error_LimitationOfRender : ErrorType.Unknow));
				}
			});
			return;
		}
		// Once the item has been rendered, repeated reports are dropped here. This includes
		// STOPPED, which is therefore handled only before the first PLAYING.
		if (rendered) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {

				// rendered is checked again here because it may have changed between the post and
				// the run.
				if (status == PlayerState.PLAYING && !rendered) {
					rendered = true;
					scheduleNext();
				}

				if (status == PlayerState.STOPPED) {
					// A STOPPED report finishes the item at once, without waiting for the photo
					// timer.
					EventBus.getDefault().post(new MediaFinishEvent(node));
				}
			}
		});

	}

	@Override
	public void prepare() {
	}

	@Override
	public void onDurationChanged(long length) {
	}

	@Override
	public void onTick(long pos) {

	}

	@Override
	public void seekTo(int pos) {

	}

	@Override
	public void clear() {
		stop();
	}

	public float getMinZoomValue() {
		if (imageView != null) {
			StateController zoomLimits = imageView.getController().getStateController();
			if (zoomLimits != null) {
				return zoomLimits.getMinZoom(imageView.getController().getState());
			}
		}
		// Falls back to 1.0, meaning no zoom, when the view or its state controller is absent.
		return 1.0f;
	}

	public float getRotateAngle() {
		if (imageView != null) {
			return imageView.getController().getState().getRotation();
		}
		return 0;
	}

	// maps an angle in degrees to 0, 90, 180 or 270
	private int angleToRotation(float angle) {
		// Brings angles above -360 into the range [0, 360): for example, -90 gives 270 and 400
		// gives 40. Bounds belong to the lower range, so 45 maps to 0 and 135 maps to 90. An angle
		// at or below -360 stays negative and falls through to 0.
		angle = (angle + 360) % 360;
		if (angle > 45 && angle <= 135) {
			return 90;
		} else if (angle > 135 && angle <= 225) {
			return 180;
		} else if (angle > 225 && angle <= 315) {
			return 270;
		} else {
			return 0;
		}
	}

	/**
	 * Arms a one-shot finish timer. It needs both rendered and playing, and does nothing while a
	 * timer is already pending.
	 */
	protected void scheduleNext() {
		if (!rendered || !playing) {
			return;
		}

		if (pendingRunnable == null) {
			int duration = RenderSettings.getInstance(sourceType).getPhotoDuration();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Cleared before posting, so a later scheduleNext can arm a new timer.
					pendingRunnable = null;
					EventBus.getDefault().post(new MediaFinishEvent(node));
				}
			};
			pendingRunnable = runnable;
			// The duration is in seconds: the default of 3 gives a delay of 3000 ms.
			handler.postDelayed(runnable, duration * 1000);
		}
	}

	protected void renderNode() {
		// Without a connected renderer and a node, nothing happens and rendered keeps its value.
		if (renderer != null && renderer.isConnected() && node != null) {
			rendered = false;

			// The listener is set before playItem, so status reports for this item reach
			// onStatusChanged.
			renderer.setListener(this);
			if (DlnaManager.getInstance() != null && DlnaManager.getInstance().getHttpServer() != null) {
				// The file path is registered with the current rotation before playback. This step
				// is skipped when the manager or its server is absent.
				DlnaManager.getInstance().getHttpServer().addImageNode(node.getFile().getPath(), rotation);
			}
			renderer.playItem(node);
		}
	}

	protected void loadThumbnail() {
		if (node == null) {
			return;
		}

		// Decodes the file as a bitmap into the gesture view.
		Glide.with(getContext())
				.asBitmap()
				.load(node.getFile().getPath())
				.into(imageView);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// setNode loads the preview only when the view is attached, so attaching loads it for a
		// node that was set earlier.
		loadThumbnail();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		final int orientation = newConfig.orientation;

		if ((orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT)
				&& started) {
			configChangeTime = System.currentTimeMillis();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		loadingView.setVisibility(GONE);
		// Drops the bitmap while the view is detached. onAttachedToWindow loads it again.
		imageView.setImageDrawable(null);
	}

	@Override
	public void pause() {
		playing = false;

		if (pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
			pendingRunnable = null;
		}
	}

	@Override
	public void play() {
		// pause first cancels any pending timer, so play restarts the full photo duration instead
		// of continuing the old countdown.
		pause();

		try {
			playing = true;

			// The first play renders the node. Once PLAYING has been seen, play only re-arms the
			// timer.
			if (!rendered) {
				renderNode();
			} else {
				scheduleNext();
			}
		} catch (Exception e) {
			log.error("Exception on play, exception = " + e);
		}
	}


	public void setNextNode(MediaNode node) {

	}

	public void setViewPager(ViewPager viewPager) {

	}

	@Override
	public void setNode(MediaNode node) {
		this.node = node;
		// The source type is always LocalPhoto, so quality and resolution come from the LocalPhoto
		// settings.
		sourceType = RenderSettings.SourceType.LocalPhoto;
		quality = RenderSettings.getInstance(sourceType).getQuality();
		resolution = RenderSettings.getInstance(sourceType).getResolution();

		if (isAttachedToWindow()) {
			loadThumbnail();
		}
	}

	@Override
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void start() {
		started = true;
	}

	@Override
	public void stop() {
		// Unlike pause, this also clears started and rendered, so the next play renders the node
		// again.
		started = false;
		playing = false;
		rendered = false;
		if (pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
			pendingRunnable = null;
		}
	}

}
