/*
 * Keeps the outgoing work of a mirror socket core under one lock: control messages and their
 * replies, screen video frames and audio frames. Control items enter queuedRequests or
 * responseQueue with a shared rising index and a timestamp. nextRequestToSend peeks the oldest,
 * with responses ahead of requests, and markSent removes it, parking requests that need a reply in
 * pendingResponses until matchResponse claims them. A Handler-posted checker fails entries older
 * than ten minutes. Video flows through pollFrame, which serves priority frames first, drops stale
 * batches until a key frame, and records sent frames for resendFrame.
 */
package com.obtazo.swiftlink.mirror.socket;

import app.mirror.AppAudioFrame;
import app.mirror.ScreenMirrorFrame;
import com.obtazo.swiftlink.mirror.socket.impl.RequestProcessor;
import app.util.ToastHelper;

import android.os.Handler;
import android.util.Pair;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.MirrorAudioFrameData;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

class RequestRepository {
    private final Handler handler;
    private final Logger log;
    /**
     * Receives follow-up requests from failed timeouts, and is asked to reset the video connector
     * when a sent request gets no reply in time.
     */
    private MirrorSocketCore owner;
    /**
     * Set when a stale batch is dropped; while set, pollFrame also drops batches whose first frame
     * is not a key frame.
     */
    private boolean skippingToKeyFrame;
    /**
     * The entry last returned by nextRequestToSend, kept so markSent can move that exact entry;
     * null when nothing is outstanding.
     */
    private Map.Entry<Integer, Pair<Long, RequestProcessor>> currentEntry;
    /**
     * Keys come from requestIndex, so each TreeMap iterates oldest first; each value pairs the
     * enqueue time in milliseconds with its processor.
     */
    private final TreeMap<Integer, Pair<Long, RequestProcessor>> responseQueue;
    private final TreeMap<Integer, Pair<Long, RequestProcessor>> queuedRequests;
    /**
     * Requests already sent that still await a reply, keyed as they were in queuedRequests.
     */
    private final TreeMap<Integer, Pair<Long, RequestProcessor>> pendingResponses;
    /**
     * Frames handed out by pollFrame, grouped by frame index so resendFrame can requeue them; a
     * frame's list position is the packageIndex that resendFrame accepts.
     */
    private final TreeMap<Integer, List<ScreenMirrorFrame>> frameHistory;
    /**
     * Config frames and resent frames, served before any video batch and never aged out.
     */
    private final Queue<ScreenMirrorFrame> priorityFrameQueue;
    /**
     * Each element is a batch of frames with the time it was queued; pollFrame hands out one frame
     * per call from the head batch.
     */
    private final Queue<Pair<Long, List<?>>> videoFrameQueue;
    private final Queue<Pair<Long, List<?>>> audioRequestQueue;
    private final int maxFrameAgeMillis;
    private final int maxFrameGap;
    /**
     * 600000 ms is ten minutes; it is both the first check delay and the maximum age of an entry.
     */
    private final int timeoutMillis = 600000;
    /**
     * One counter feeds both responseQueue and queuedRequests, so their keys stay unique and
     * ordered by arrival; reset sets it back to 0.
     */
    private int requestIndex;
    /**
     * Lets onFailed and the follow-up calls run on pool threads, not on the Handler thread inside
     * the checker's synchronized block.
     */
    private final Executor executor;
    private Runnable timeoutChecker;
    /**
     * True while a check is posted or running, so scheduleTimeoutCheck posts at most one.
     */
    private AtomicBoolean timeoutScheduled;

    RequestRepository(MirrorSocketCore owner){
        log = Logger.getLogger("RequestRepository");
        Runtime runtime = Runtime.getRuntime();
        executor = Executors.newFixedThreadPool(runtime.availableProcessors());
        requestIndex = 0;
        queuedRequests = new TreeMap<>();
        pendingResponses = new TreeMap<>();
        responseQueue = new TreeMap<>();
        // new Handler() binds to the constructing thread's Looper, so construction needs a thread
        // with a Looper, and the timeout checks run on that thread.
        handler = new Handler();
        timeoutScheduled = new AtomicBoolean(false);
        maxFrameAgeMillis = 500;
        maxFrameGap = 96;
        skippingToKeyFrame = false;
        videoFrameQueue = new LinkedBlockingQueue<>();
        frameHistory = new TreeMap<>();
        priorityFrameQueue = new LinkedBlockingQueue<>();
        audioRequestQueue = new LinkedBlockingQueue<>();
        timeoutChecker = new Runnable() {
            @Override
            public void run() {
                synchronized (RequestRepository.this) {
                    log.debug("start check time out");
                    long currentTime = System.currentTimeMillis();
                    long delay = 0;
                    List<Integer> timeoutList = new ArrayList<>();
                    // Merging into one TreeMap orders all entries by key, which is their arrival
                    // order since the last reset.
                    Map<Integer, Pair<Long, RequestProcessor>> processingRequest = new TreeMap<>();
                    processingRequest.putAll(pendingResponses);
                    processingRequest.putAll(queuedRequests);
                    processingRequest.putAll(responseQueue);
                    if (!processingRequest.isEmpty()) {
                        for (Integer key : processingRequest.keySet()) {
                            Pair<Long, RequestProcessor> pair = processingRequest.get(key);
                            long time = currentTime - pair.first;
                            // Entries are checked oldest first; the first young one ends the scan
                            // and sets the delay to its remaining time. For example, an entry
                            // queued at 1000 and checked at 500000 gives 1000 + 600000 - 500000 =
                            // 101000 ms.
                            if (time >= timeoutMillis) {
                                timeoutList.add(key);
                                log.warn("time out:" + pair.first + " request:" + pair.second);
                            } else {
                                delay = pair.first + timeoutMillis - currentTime;
                                log.debug("next check delay:" + delay);
                                break;
                            }
                        }
                    }

                    if (!timeoutList.isEmpty()) {
                        for (Integer key : timeoutList) {
                            final SocketError state;
                            final RequestProcessor request;
                            // Entries never sent count as client-side failures; only entries in
                            // pendingResponses, sent but unanswered, count as server-side.
                            if (responseQueue.containsKey(key)) {
                                state = SocketError.ClientNetworkDown;
                                request = responseQueue.remove(key).second;
                            } else if (queuedRequests.containsKey(key)) {
                                state = SocketError.ClientNetworkDown;
                                request = queuedRequests.remove(key).second;
                            } else {
                                state = SocketError.ServerNetworkDown;
                                request = pendingResponses.remove(key).second;
                            }
                            // Entries that need no response are dropped without any callback.
                            if (request != null && request.needResponse()) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        RequestProcessor response = request.onFailed(state);
                                        // A non-null result from onFailed is queued as a new
                                        // request; a null result after a server-side timeout
                                        // resets the video connector instead.
                                        if (response != null) {
                                            owner.addRequest(response);
                                        } else if (SocketError.ServerNetworkDown == state) {
                                            log.debug("Request time out, disconnect socket");
                                            owner.resetVideoConnector();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // A delay of 0 means every entry timed out or none existed, so the flag clears
                    // and the next add posts a fresh check.
                    if (delay > 0) {
                        handler.postDelayed(timeoutChecker, delay);
                    } else {
                        timeoutScheduled.set(false);
                    }
                }
            }
        };
        this.owner = owner;
    }

    private void enqueuePriorityFrame(ScreenMirrorFrame frame) {
        // Clears the sync flag on every frame taking the priority path, including resends.
        frame.setNeedsSync(false);
        priorityFrameQueue.offer(frame);
    }

    private void recordFrameHistory(ScreenMirrorFrame frame) {
        int frameIndex = frame.getFrameIndex();
        // Prunes entries more than maxFrameGap below this frame's index: recording frame 200 drops
        // 103 and below but keeps 104.
        Iterator<Integer> iterator = frameHistory.keySet().iterator();
        while (iterator.hasNext()) {
            int historyFrame = iterator.next();
            if (frameIndex - historyFrame > maxFrameGap) {
                iterator.remove();
            }
        }
        // Several frames can share one index, so they are appended in the order pollFrame returns
        // them.
        List<ScreenMirrorFrame> frames = frameHistory.get(frameIndex);
        if (frames == null) {
            frames = new ArrayList<>();
            frameHistory.put(frameIndex, frames);
        }
        frames.add(frame);
    }

    private void scheduleTimeoutCheck() {
        // getAndSet lets only the caller that flips the flag post a check; that check runs a full
        // timeoutMillis later.
        if (!timeoutScheduled.getAndSet(true)) {
            handler.postDelayed(timeoutChecker, timeoutMillis);
            log.debug("postDelayed:" + timeoutMillis);
        }
    }

    void onAudioFrame(MirrorAudioFrameData frames){
        synchronized (RequestRepository.this) {
            // The whole batch is stored, but pollAudioRequest later returns only its first frame.
            audioRequestQueue.offer(new Pair<>(System.currentTimeMillis(), frames.getFrameDataRequestList()));
        }
    }

    void onFrame(MirrorFrameData frameData){
        synchronized (RequestRepository.this) {
            if (frameData.isConfigFrame()) {
                // For a config frame only the first list element is used; it goes to the priority
                // queue, so it is sent ahead of queued video.
                ScreenMirrorFrame frame = frameData.getFrameDataRequestList().get(0);
                enqueuePriorityFrame(frame);
            } else {
                videoFrameQueue.offer(new Pair<>(System.currentTimeMillis(), frameData.getFrameDataRequestList()));
            }
        }
    }

    void addRequest(RequestProcessor request) {
        synchronized (RequestRepository.this) {
            // The key is taken before the increment, so the logged index is one above the key
            // used.
            queuedRequests.put(requestIndex++, new Pair<>(System.currentTimeMillis(), request));
            log.debug("addRequest : \n Index " + requestIndex + " \n request" + request);
            scheduleTimeoutCheck();
        }
    }

    void resendFrame(int frameIndex, int packageIndex){
        synchronized (RequestRepository.this) {
            List<ScreenMirrorFrame> frames = frameHistory.get(frameIndex);
            if(frames != null) {
                // An index out of range, such as -1, requeues every frame recorded for that frame
                // index.
                if (packageIndex >= 0 && packageIndex < frames.size()) {
                    enqueuePriorityFrame(frames.get(packageIndex));
                } else {
                    for (ScreenMirrorFrame frame : frames) {
                        enqueuePriorityFrame(frame);
                    }
                }
            } else {
                // Missing history means the frame was pruned by recordFrameHistory, cleared by
                // clearQueues, or never sent.
                log.warn("Resend frame request is too later:" + frameIndex + ":" + packageIndex);
            }
        }
    }

    void addResponse(RequestProcessor request){
        synchronized (RequestRepository.this) {
            // Responses share the index counter with requests, but they are served first and are
            // not kept waiting for a reply after markSent.
            responseQueue.put(requestIndex++, new Pair<>(System.currentTimeMillis(), request));
            scheduleTimeoutCheck();
        }
    }

    void reset() {
        synchronized (RequestRepository.this) {
            // Responses are discarded without any callback.
            if(!responseQueue.isEmpty()) {
                responseQueue.clear();
            }

            if(!queuedRequests.isEmpty()) {
                for(Pair<Long, RequestProcessor> pair : queuedRequests.values()) {
                    if(pair.second.needResponse()) {
                        // Unlike the timeout checker, this reports failures synchronously on the
                        // calling thread while holding the lock, and it ignores what onFailed
                        // returns.
                        pair.second.onFailed(SocketError.ClientNetworkDown);
                    }
                }

                queuedRequests.clear();
            }

            if(!pendingResponses.isEmpty()) {
                for(Pair<Long, RequestProcessor> pair :  pendingResponses.values()) {
                    if(pair.second.needResponse()) {
                        pair.second.onFailed(SocketError.ServerNetworkDown);
                    }
                }

                pendingResponses.clear();
            }

            // Clearing currentEntry makes a later markSent do nothing for the request that was in
            // flight; a check that is already posted stays posted and later sees whatever the maps
            // then hold.
            currentEntry = null;
            requestIndex = 0;
            clearQueues();
        }
    }

    /**
     * Drops video frames, priority frames and the resend history; the audio queue and the request
     * maps are left as they are.
     */
    void clearQueues() {
        synchronized (RequestRepository.this) {
            if (!priorityFrameQueue.isEmpty()) {
                priorityFrameQueue.clear();
            }
            if (!videoFrameQueue.isEmpty()) {
                videoFrameQueue.clear();
            }
            if (!frameHistory.isEmpty()) {
                frameHistory.clear();
            }
        }
    }

    RequestProcessor matchResponse(byte[] data){
        synchronized (RequestRepository.this) {
            RequestProcessor returnValue = null;
            if(!pendingResponses.isEmpty()) {
                // Scans oldest first and removes and returns the first sent request that claims
                // the data; breaking right after the remove stops the keySet iteration over a
                // modified map. Returns null when none match.
                for (Integer key : pendingResponses.keySet()) {
                    if (pendingResponses.get(key).second.isCorrespondingResponse(data)) {
                        returnValue = pendingResponses.remove(key).second;
                        break;
                    }
                }
            }
            return returnValue;
        }
    }

    AppAudioFrame pollAudioRequest() {
        synchronized (RequestRepository.this) {
            if (audioRequestQueue.isEmpty()) {
                return null;
            } else {
                // Each batch must hold at least one frame; the rest of the batch is discarded
                // along with it.
                return (AppAudioFrame) audioRequestQueue.poll().second.get(0);
            }
        }
    }

    ScreenMirrorFrame pollFrame() {
        synchronized (RequestRepository.this) {
            // Priority frames bypass the age check and are not added to the resend history.
            if (!priorityFrameQueue.isEmpty()) {
                return priorityFrameQueue.poll();
            } else if (!videoFrameQueue.isEmpty()) {
                // One time reading serves the whole loop, so every batch is aged against the same
                // instant.
                long currentTime = System.currentTimeMillis();
                while (!videoFrameQueue.isEmpty()) {
                    Pair<Long, List<?>> frameList = videoFrameQueue.peek();
                    ScreenMirrorFrame frame = (ScreenMirrorFrame) frameList.second.get(0);
                    // Age counts from when the batch was queued, not from when its first frame was
                    // taken, so a partly consumed batch can still be dropped: queued at 1000 and
                    // polled at 1600 gives 600 > 500.
                    if ((currentTime - frameList.first) > maxFrameAgeMillis) {
                        videoFrameQueue.poll();
                        skippingToKeyFrame = true;
                        // The slow-network toast is shown at most once per 10 * 60 * 1000 = 600000
                        // ms, measured from the time stored on the application.
                        if (System.currentTimeMillis() - MirrorApplication.getInstance().getSlowNetworkTipTime() > 10 * 60 * 1000) {
                            ToastHelper.getInstance().showLongResId(R.string.slow_network_is_detected);
                            MirrorApplication.getInstance().setSlowNetworkTipTime(System.currentTimeMillis());
                        }
                    } else if(skippingToKeyFrame && !frame.isKeyFrame()) {
                        // While skipping, a whole batch whose first frame is not a key frame is
                        // discarded.
                        videoFrameQueue.poll();
                    } else {
                        // A batch that is fresh and led by a key frame, or any fresh batch when
                        // not skipping, ends the skip.
                        skippingToKeyFrame = false;
                        // The frame is removed from its batch, and the batch leaves the queue only
                        // once it is empty, so a three-frame batch takes three calls.
                        frameList.second.remove(0);
                        if (frameList.second.isEmpty()) {
                            videoFrameQueue.poll();
                        }
                        recordFrameHistory(frame);
                        return frame;
                    }
                }
            }

            // Null when both queues are empty or every queued batch was dropped.
            return null;
        }
    }

    RequestProcessor nextRequestToSend(){
        synchronized (RequestRepository.this) {
            currentEntry = null;
            // Only peeks: the entry stays in its map until markSent, so two calls in a row return
            // the same processor.
            if (!responseQueue.isEmpty()) {
                currentEntry = responseQueue.firstEntry();
                log.debug("send request by responseMap mResponseMap" + responseQueue.firstEntry());
            } else if (!queuedRequests.isEmpty()) {
                currentEntry = queuedRequests.firstEntry();
                log.debug("send request by requestMap mRequestMap" + queuedRequests.firstEntry());
            }

            if (currentEntry == null) {
                return null;
            }

            log.debug("send request " + currentEntry.getValue().second);

            return currentEntry.getValue().second;
        }
    }

    boolean hasAudioRequests() {
        synchronized (RequestRepository.this) {
            return audioRequestQueue.size() > 0;
        }
    }

    boolean hasPending(){
        synchronized (RequestRepository.this) {
            // Counts unsent work only; audio frames and requests awaiting replies are not
            // included.
            return responseQueue.size() > 0 || queuedRequests.size() > 0 || priorityFrameQueue.size() > 0 || videoFrameQueue.size() > 0;
        }
    }

    void markSent(){
        synchronized (RequestRepository.this) {
            if (currentEntry != null) {
                //add to response map and wait for response if it's a easy command
                if (!responseQueue.isEmpty() && responseQueue.firstEntry().getValue().equals(currentEntry.getValue())) {
                    responseQueue.remove(currentEntry.getKey());
                } else if (!queuedRequests.isEmpty() && queuedRequests.firstEntry().getValue().equals(currentEntry.getValue())) {
                    queuedRequests.remove(currentEntry.getKey());
                    // The request keeps its original timestamp, so its reply timeout counts from
                    // when it was queued, not from when it was sent.
                    if (currentEntry.getValue().second.needResponse()){
                        pendingResponses.put(currentEntry.getKey(), currentEntry.getValue());
                    }

                } else {
                    log.error("no corresponding successful request");
                }
                currentEntry = null;
            }
        }
    }
}
