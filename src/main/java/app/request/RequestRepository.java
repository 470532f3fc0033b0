/*
 * Queues outgoing responses and requests, tracks sent requests awaiting a reply, and fails any
 * entry older than ten seconds. Every entry gets an id from one shared counter plus a creation
 * timestamp, so the three maps never share a key and id order follows insertion order. A sender
 * calls peekNext to get the oldest response, or else the oldest request, then finishHead once it
 * is sent; an incoming reply is matched with removeMatching. One delayed checker on the Handler
 * sweeps expired entries and reposts itself while any remain.
 */
package app.request;

import android.os.Handler;
import android.util.Pair;

import com.obtazo.swiftlink.mirror.tv.socket.SocketError;

import app.mirror.PackageHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

class RequestRepository
{
    /**
     * Measured from when an entry was added; a request moved to remoteMap keeps its original
     * timestamp, so waiting for the reply shares the same ten seconds.
     */
    private final int timeoutMillis = 10000;

    /**
     * Timeout onError callbacks run on this pool, not on the Handler thread inside the checker's
     * lock.
     */
    private final Executor callbackExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private final Logger logger = Logger.getLogger("RequestRepository");

	private SocketServer link;

    private int nextId = 0;

    /**
     * requestMap holds unsent requests, remoteMap sent requests awaiting a reply, responseMap
     * unsent responses; each maps id to (creation time in ms, handler).
     */
    private final TreeMap<Integer, Pair<Long, PackageHandler>> requestMap = new TreeMap<>();
    private final TreeMap<Integer, Pair<Long, PackageHandler>> remoteMap = new TreeMap<>();
    private final TreeMap<Integer, Pair<Long, PackageHandler>> responseMap = new TreeMap<>();

    /**
     * Set by peekNext and consumed by finishHead, so peekNext must come first.
     */
    private Map.Entry<Integer, Pair<Long, PackageHandler>> head;

    private final Handler handler = new Handler();

    /**
     * True while a checker post is pending, so repeated adds never queue a second one.
     */
    private AtomicBoolean timerScheduled = new AtomicBoolean(false);

	RequestRepository(SocketServer link)
	{
		this.link = link;
	}
    private void scheduleTimeout()
    {
        // getAndSet tests and sets in one step, so only the caller that flips false to true posts
        // the checker.
        if (!timerScheduled.getAndSet(true))
            handler.postDelayed(timeoutChecker, timeoutMillis);
    }

    private Runnable timeoutChecker = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (RequestRepository.this)
            {
                long now = System.currentTimeMillis();
                long nextEnd = 0;
                ArrayList<Integer> timedOut = new ArrayList<>();

                // Merging is valid because ids never repeat across the maps; iteration then runs
                // from the lowest, oldest id.
                TreeMap<Integer, Pair<Long, PackageHandler>> all = new TreeMap<>();
                all.putAll(remoteMap);
                all.putAll(requestMap);
                all.putAll(responseMap);

                if (!all.isEmpty())
                {
                    // Stops at the first live entry, on the assumption that higher ids were added
                    // later and expire later.
                    for (int id : all.keySet())
                    {
                        Pair<Long, PackageHandler> pair = all.get(id);
                        if (now - pair.first >= timeoutMillis)
                        {
                            timedOut.add(id);
                        }
                        else
                        {
                            // Delay until that entry expires: added at 1000, now 5000, gives 1000
                            // + 10000 - 5000 = 6000 ms.
                            nextEnd = pair.first + timeoutMillis - now;
                            break;
                        }
                    }
                }

                if (!timedOut.isEmpty())
                {
                    for (final int id : timedOut)
                    {
                        PackageHandler handler;

                        SocketError errorToSend;

                        // An expired unsent response or request is reported as SelfNetworkDown; an
                        // expired remoteMap entry means the peer never replied.
                        if (responseMap.containsKey(id))
                        {
                            errorToSend = SocketError.SelfNetworkDown;
                            handler = responseMap.remove(id).second;
                            logger.error("mResponseMap timeout SelfNetworkDown:");
                        }
                        else if (requestMap.containsKey(id))
                        {
                            errorToSend = SocketError.SelfNetworkDown;
                            handler = requestMap.remove(id).second;
                            logger.error("mRequestMap timeout SelfNetworkDown:");
                        }
                        else
                        {
                            // Each collected id came from exactly one map, so anything not found
                            // above is in remoteMap.
                            errorToSend = SocketError.TargetNetworkDown;
                            handler = remoteMap.remove(id).second;
                        }

                        if (handler != null)
                        {
                            if (handler.expectsReply())
                            {
                                final PackageHandler target = handler;
                                final SocketError errorToSend1 = errorToSend;
                                callbackExecutor.execute(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        target.onError(errorToSend1);
                                    }
                                });
                            }

                            // A missing reply closes the link, once per timed-out remote entry.
                            if (SocketError.TargetNetworkDown == errorToSend)
                            {
                                link.disconnect();
                            }
                        }
                    }
                }

                // nextEnd stays 0 when nothing live remains; the flag is then cleared so the next
                // add starts a new checker. This handler is the field, not the loop's local.
                if (nextEnd > 0)
                    handler.postDelayed(timeoutChecker, nextEnd);
                else
                    timerScheduled.set(false);
            }
        }
    };

    /**
     * The checker started here fails the request with SelfNetworkDown if it is not sent within ten
     * seconds.
     */
    void addRequest(PackageHandler requestHandler)
    {
        synchronized (this)
        {
            requestMap.put(nextId++, new Pair<>(System.currentTimeMillis(), requestHandler));
            scheduleTimeout();
        }
    }

    /**
     * Same as addRequest, but peekNext serves this map ahead of any request.
     */
    void addResponse(PackageHandler command)
    {
        synchronized (this)
        {
            responseMap.put(nextId++, new Pair<>(System.currentTimeMillis(), command));
            scheduleTimeout();
        }
    }

    /**
     * Responses are dropped without a callback. Unlike timeouts, onError runs here on the calling
     * thread while the lock is held.
     */
    void failAll()
    {
        synchronized ((this))
        {
            if (!responseMap.isEmpty())
                responseMap.clear();

            if (!requestMap.isEmpty())
            {
                for (Pair<Long, PackageHandler> p : requestMap.values())
                {
                    if (p.second.expectsReply())
                        p.second.onError(SocketError.SelfNetworkDown);
                }
                requestMap.clear();
            }

            if (!remoteMap.isEmpty())
            {
                for (Pair<Long, PackageHandler> p : remoteMap.values())
                {
                    if (p.second.expectsReply())
                        p.second.onError(SocketError.TargetNetworkDown);
                }
                remoteMap.clear();
            }

            head = null;

            // Restarting ids is possible only because all three maps are now empty.
            nextId = 0;
        }
    }

    /**
     * Scans awaiting requests in id order and removes the first whose handler accepts the reply
     * id; returns null if none does.
     */
    PackageHandler removeMatching(byte[] responseId)
    {
        synchronized ((this))
        {
            PackageHandler handler = null;

            if (!remoteMap.isEmpty())
            {
                for (int id : remoteMap.keySet())
                {
                    if (remoteMap.get(id).second.matchesId(responseId))
                    {
                        handler = remoteMap.remove(id).second;
                        break;
                    }
                }
            }

            return handler;
        }
    }

    /**
     * 不删除获取到的
     */
    PackageHandler peekNext()
    {
        synchronized ((this))
        {
            // Cleared first so that an empty queue leaves nothing for finishHead.
            head = null;

            // Responses win over requests; within each map the lowest id comes first.
            if (!responseMap.isEmpty())
                head = responseMap.firstEntry();
            else if (!requestMap.isEmpty())
                head = requestMap.firstEntry();

            return head != null ? head.getValue().second : null;
        }
    }

    boolean hasPending()
    {
        synchronized ((this))
        {
            // Requests awaiting a reply in remoteMap are not counted.
            return responseMap.size() > 0 || requestMap.size() > 0;
        }
    }

    /**
     * 从队列中删除获取到的
     */
    void finishHead()
    {
        synchronized ((this))
        {
            if (head != null)
            {
                // Compares head with each map's current first entry; if a timeout or failAll
                // removed it meanwhile, neither matches and nothing changes.
                if (!responseMap.isEmpty() && responseMap.firstEntry().getValue().equals(head.getValue()))
                {
                    responseMap.remove(head.getKey());
                }
                else if (!requestMap.isEmpty() && requestMap.firstEntry().getValue().equals(head.getValue()))
                {
                    requestMap.remove(head.getKey());
                    // The request keeps its key and timestamp, so its reply is due ten seconds
                    // after it was queued, not after it was sent.
                    if (head.getValue().second.expectsReply())
                    {
                        //需要回复的把他放进接收集合
                        remoteMap.put(head.getKey(), head.getValue());
                    }
                }
                // A second finishHead without a new peekNext does nothing.
                head = null;
            }
        }
    }
}
