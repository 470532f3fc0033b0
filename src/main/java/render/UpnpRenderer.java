/*
 * Controls playback of media on a UPnP renderer device through DlnaManager and reports progress to
 * a RenderListener. loadAndPlay builds a RenderSource for the item and sends it. When PlayCallback
 * fires, it reports PLAYING and starts a Handler loop that asks the device for its position about
 * once a second. PositionCallback turns each reply into onSeek updates and, at the end of the
 * track, stops the loop and reports STOPPED. Pause and stop also end the loop, and image items
 * never start it.
 */
package render;

import android.os.Handler;
import android.util.Log;

import com.obtazo.lib.dlna.entity.DLNAError;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderListener;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderState;
import com.obtazo.swiftlink.mirror.ui.tvplay.ResultState;
import com.obtazo.swiftlink.mirror.util.TimeUtil;

import dlna.DlnaManager;
import dlnacallback.ActionCallback2;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.PositionInfo;

public class UpnpRenderer implements ControllableRenderer {

	protected Device device;
	protected DlnaManager controller;
	protected MediaNode player;
	private RenderSource session;
	protected RenderListener playerView;
	private Logger log = Logger.getLogger("UpnpRender");
	protected PlayCallback playCallback = null;
	private PauseCallback pauseCallback = null;
	private SeekCallback seekCallback = null;
	private StopCallback stopCallback = null;
	private PositionCallback positionCallback = null;
	/**
	 * Created with no Looper argument, so it posts to the thread that constructed this renderer;
	 * that thread needs a Looper.
	 */
	private Handler handler = new Handler();
	private Runnable pollTask;
	/**
	 * Checked by each poll run, so stopTimer also halts a chain whose next run was already taken
	 * off the queue.
	 */
	private AtomicBoolean pollingActive = new AtomicBoolean(false);


	private String token;
	private String account;
	private String secret;

	/**
	 * Note the argument order: aid becomes account, sec becomes secret and tok becomes token.
	 */
	public UpnpRenderer(Device device,String aid,String sec,String tok){
		this.device = device;
		controller = DlnaManager.getInstance();
		token = tok;
		account = aid;
		secret = sec;
	}


	private void startTimer(){

		// Image items are never polled. Any earlier loop is cancelled before a new one is posted,
		// so at most one chain runs.
		if(player!=null&&player.isImage()){
			return;
		}

		log.debug("startTimer");
		if(pollTask != null){
			handler.removeCallbacks(pollTask);
		}
		pollingActive.set(true);
		pollTask = createPollTask();
		handler.post(pollTask);

	}

	private void stopTimer(){

		if(player!=null&&player.isImage()){
			return;
		}

		log.debug("stopTimer");
		pollingActive.set(false);
		if(pollTask != null){
			handler.removeCallbacks(pollTask);
			pollTask = null;
		}

	}

	@Override
	public void seekToTime(String time){
		if(seekCallback==null){
			seekCallback = new SeekCallback();
		}
		// Only devices matched by DeviceSearchService's check get the account and secret; others
		// are sent nulls. pause, play, stop and pollPosition make the same split.
		if (DeviceSearchService.isRokuDevice(device))
			controller.seek(device,seekCallback, time, account, secret);
		else
			controller.seek(device,seekCallback, time, null, null);
	}
	@Override
	public void loadAndPlay(MediaNode v) {
			// Stops any loop from the previous item; polling resumes only when PlayCallback fires.
			stopTimer();
			player = v;
			session = v.createRenderer(device,account,secret,token);
			if(v.isMedia()){
				// For media items, the session's duration is stored on the node, where
				// isPositionValid and getDurationSeconds read it, and is reported to the listener;
				// playerView must be set before this call.
				long media_duration = session.getDuration(v);
				player.setDuration(media_duration);
				playerView.onTimeUpdate(media_duration);
			}

			if(playCallback==null){
				playCallback = new PlayCallback();
			}
			session.setCallback(playCallback);

			// Resetting clears playing, so a zero elapsed time from the new track is not taken as
			// its end.
			if(positionCallback!=null){
				positionCallback.reset();
			}

			if(positionCallback==null){
				positionCallback = new PositionCallback();
			}
			positionCallback.setUri(player.getFileName());
			session.send(player);
			if(device!=null){
				log.info("mirror device: "+ device.getDisplayString());
			}
	}

	public void pollPosition(){
		if(positionCallback==null){
			positionCallback = new PositionCallback();
		}
		// Requires loadAndPlay to have set player.
		positionCallback.setUri(player.getFileName());
		if (DeviceSearchService.isRokuDevice(device))
			controller.getPositionInfo(device,positionCallback, account, secret);
		else
			controller.getPositionInfo(device,positionCallback, null, null);
	}

	public void setSession(RenderSource s){
		this.session = s;
		this.session.setDevice(device);
		this.session.setServer(controller);
	}

	public class PlayCallback implements ActionCallback2{

		@Override
		public void onResult(boolean result, DLNAError dlnaError, Object obj) {
			log.info("PlayCallback:");
			RenderState state = RenderState.PLAYING;
			ResultState rs = ResultState.Success;
			// Polling starts only when a listener is set.
			if(playerView!=null){
				playerView.onRenderStateChanged(state, rs);
				startTimer();
			}
		}
	}

	private class PauseCallback implements ActionCallback2{

		@Override
		public void onResult(boolean result, DLNAError dlnaError, Object obj) {
			log.info("PauseCallback:");
			stopTimer();
		}
	}

	private class SeekCallback implements ActionCallback2{

		@Override
		public void onResult(boolean result, DLNAError dlnaError, Object obj) {
			log.info("SeekCallback:"+dlnaError.name());
		}
	}

	private class StopCallback implements ActionCallback2{

		@Override
		public void onResult(boolean result, DLNAError dlnaError, Object obj) {
			log.info("StopCallback:");
		}
	}

	private class PositionCallback implements ActionCallback2{
		private String currentUri;
		private boolean playing = false;
		@Override
		public void onResult(boolean result, DLNAError dlnaError, Object obj) {
			// Successful replies carrying a PositionInfo drive progress; a String reply is parsed
			// as a time instead.
			if (result&&dlnaError==DLNAError.Ok&&obj instanceof PositionInfo) {
				if (obj != null) {
					PositionInfo pi = (PositionInfo) obj;
					if (!isPositionValid(pi)) {
						return; // Ignore positions whose duration disagrees with the media
					}

					long us = pi.getTrackElapsedSeconds();
					long du = getDurationSeconds(pi);

					// Example: with 30 s elapsed and a 120 s duration, playing becomes true and
					// onSeek gets the relative time in milliseconds. An elapsed time beyond the
					// duration marks playing but sends no seek.
					if (us > 0 && du > 0) {
						playing = true;
						if (us <= du) {
							playerView.onSeek(TimeUtil.durationToMillis(pi.getRelTime()));
						}
					}

					if (isFinished(pi, du)) {
						log.info("Play Finished");
						playing = false;
						stopTimer();
						playerView.onRenderStateChanged(RenderState.STOPPED, ResultState.Success);
					}
				}
			}else if(obj instanceof String){
				try{
					// Only the first space-separated token is used; for example, "4500 ms" yields
					// 4500 for onSeek. A non-numeric token is caught and printed.
					String[] time = ((String)obj).split(" ");
					long timeValue = Long.valueOf(time[0]);
					playerView.onSeek(timeValue);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		private boolean isPositionValid(PositionInfo pi) {
			// Example: a player duration of 120000 gives 120 s, and a track duration converting to
			// 123000 gives 123 s; the 3 s gap exceeds 1, so the reply is ignored. If any of the
			// three values is zero, the reply is kept.
			long pseconds = player.getDuration() / 1000;
			long tseconds = TimeUtil.durationToMillis(pi.getTrackDuration()) / 1000;
			long useconds = pi.getTrackElapsedSeconds();
			boolean valid = true;
			if (pseconds > 0 && tseconds > 0 && useconds > 0) {
				if (Math.abs(pseconds - tseconds) > 1) {
					valid = false;
				}
			}
			return valid;
		}

		/**
		 * Finished when elapsed equals a positive duration. Once playing has been seen, elapsed or track
		 * duration dropping to zero also counts as the end.
		 */
		private boolean isFinished(PositionInfo pi, long du) {
			long us = pi.getTrackElapsedSeconds();
			if(du>0&&us==du){
				return true;
			}else{
				if (playing) {
					long tdu = TimeUtil.durationToMillis(pi.getTrackDuration());
					if (us==0||tdu == 0) return true;
				}
			}
			return false;
		}

		private long getDurationSeconds(PositionInfo pi) {
			// Takes the larger of the stored and reported durations, in seconds.
			long pseconds = player.getDuration()  / 1000;
			long tseconds = TimeUtil.durationToMillis(pi.getTrackDuration()) / 1000;
			if (tseconds < pseconds) {
				return pseconds;
			} else {
				return tseconds;
			}
		}

		public void reset(){
			this.playing = false;
		}

		public void setUri(String uri){
			this.currentUri = uri;
		}

	}

	@Override
	public void pause(){
		if(pauseCallback==null){
			pauseCallback = new PauseCallback();
		}
		if (DeviceSearchService.isRokuDevice(device))
			controller.pause(device,pauseCallback, account, secret);
		else
			controller.pause(device,pauseCallback, null, null);
	}


	@Override
	public void play(){
		if(playCallback==null){
			playCallback = new PlayCallback();
		}
		if (DeviceSearchService.isRokuDevice(device)) {
			log.info("play media");
			controller.play(device, playCallback, account, secret);
		}else
			controller.play(device, playCallback, null, null);
	}

	@Override
	public void stop(){
		if(stopCallback==null){
			stopCallback = new StopCallback();
		}
		stopTimer();
		if (DeviceSearchService.isRokuDevice(device))
			controller.stop(device,stopCallback, account, secret);
		else
			controller.stop(device,stopCallback, null, null);
	}

	// Polls the position once a second while polling is active
	private Runnable createPollTask() {
		return new Runnable() {
			@Override
			public void run() {
				try{
					// Cleared first so stopTimer has nothing to remove once this run has started;
					// a fresh Runnable is created for each tick.
					pollTask = null;
					if (device != null && pollingActive.get()) {
						pollPosition();
						pollTask = createPollTask();
						handler.postDelayed(pollTask, 1000);
					}
				}catch(Exception e){
					Log.e("UpnpRender: ",e.toString());
				}
			}
		};
	}

	@Override
	public void setListener(RenderListener listener) {
		playerView = listener;
	}

	@Override
	public String getDescription() {
		return device.getDetails().getModelDetails().getModelDescription();
	}

	@Override
	public boolean isAvailable() {
		return device!=null;
	}

	@Override
	public String getId() {
		return device.getIdentity().getUdn().getIdentifierString();
	}

	@Override
	public String getName() {
		return device.getDetails().getFriendlyName();
	}
}
