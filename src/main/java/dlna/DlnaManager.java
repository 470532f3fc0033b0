/*
 * Drives DLNA/UPnP media renderers from Android through a singleton that binds the jupnp
 * AndroidUpnpService, runs a local media HTTP server that serves files, and reports every outcome
 * through a ResultCallback. Playback commands take one of two routes. When a host string is given,
 * they are HTTP requests to the device's own endpoints, sent on a new thread. Otherwise they are
 * AVTransport actions run by the control point, whose callbacks arrive on jupnp threads.
 * upnpService is the shared gate: while it is null, the playback and device commands report
 * IllegalState and start binding, which completes later in serviceConnection. playState changes
 * come from action results and from LastChange events on the AVTransport subscription, and each
 * change is passed to the TransportStateListener set. setContext must run before connectService,
 * and setIpAddress and startHttpServer must run before any file URL is built.
 */
package dlna;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import action.ActionResult;
import action.PairResultInfo;
import action.PlaybackState;
import action.ResultCallback;

import java.io.File;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jupnp.android.AndroidRouter;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.Datatype;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.Registry;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.PositionInfo;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.media.server.HttpUtils;
import com.obtazo.lib.dlna.dms.LocalMediaServer;
import com.obtazo.lib.dlna.entity.TransportStateListener;

import media.MediaUtil;

public class DlnaManager {

    /**
     * Service types passed to Device.findService; a UDAServiceType built from a name alone uses
     * the standard UPnP schema and version 1.
     */
    public static final ServiceType renderingControlType = new UDAServiceType("RenderingControl");

    public static final ServiceType avTransportType = new UDAServiceType("AVTransport");

    /**
     * The remaining types are looked up the same way; getPortInfo treats the TV and mirror types
     * specially when choosing which action to call.
     */
    public static final ServiceType tvServiceType = new UDAServiceType("1001TVs");

    public static final ServiceType mirrorServiceType = new UDAServiceType("MirrorScreen");

    public static final ServiceType digitalAlbumType = new UDAServiceType("DigitalAlbum");

    public static final ServiceType fileTransferType = new UDAServiceType("FileTransfer");

    /**
     * Port last passed to pairWithDevice, kept static so getPairPort can return it; it stays 0
     * until a pairing attempt reaches the /pair step.
     */
    private static int port;

    Logger log = Logger.getLogger("DLNAManager T");

    /**
     * Created by startHttpServer and set back to null by stopHttpServer; serverPort is not reset
     * when the server stops.
     */
    private LocalMediaServer httpServer;

    /**
     * The bound UPnP service. It is non-null only between onServiceConnected and an unbind, and
     * the playback and device commands check it before anything else.
     */
    private AndroidUpnpService upnpService;

    /**
     * Current AVTransport event subscription. It is set only in established() and cleared in
     * ended(), so it stays null until the device accepts the subscription.
     */
    private LastChangeSubscription subscription;

    /**
     * Port of the local media server, copied after a successful start and used in every file URL
     * handed to a renderer.
     */
    private int serverPort;

    /**
     * This device's address as renderers should reach it; getFileUrl, getUrl and castToRoku read
     * it as is, so setIpAddress must run first.
     */
    private AtomicReference ipAddress;

    /**
     * Application context from setContext; connectService, disconnectService and pairWithDevice
     * all use it.
     */
    private Context context;

    private AtomicBoolean started;

    /**
     * Stops connectService from binding a second time while a bind is pending; it is cleared when
     * the service connects, disconnects or binding throws.
     */
    private AtomicBoolean connecting;

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DlnaManager instance;

    final String logTag;

    /**
     * Last known transport state. It starts as Idle and is changed only through setPlayState;
     * play, pause, stop and seek check it before issuing UPnP actions.
     */
    private AtomicReference playState;

    private final HashSet<ConnectStatusListener> listeners = new HashSet<>();

    /**
     * Raw set of TransportStateListener objects; setPlayState casts each element when it reports a
     * change.
     */
    private final HashSet callbacks = new HashSet();

    private static AtomicReference pendingDevice = new AtomicReference();
    private static AtomicReference pendingMetadata = new AtomicReference();
    private static AtomicReference pendingUrl = new AtomicReference();


    /**
     * Told whether the UPnP service is bound each time binding completes, the service disconnects
     * or disconnectService unbinds it.
     */
    public interface ConnectStatusListener {
        void onConnectStatusChanged(boolean connected);
    }

    public interface Listener extends ConnectStatusListener {
    }

    /**
     * Lets callers implement onConnectionChanged instead; the default method below forwards each
     * status to it.
     */
    public interface ConnectionListener extends ConnectStatusListener {
        void onConnectionChanged(boolean connected);

        @Override
        default void onConnectStatusChanged(boolean connected) {
            onConnectionChanged(connected);
        }
    }

    /**
     * networkReceiver calls onHotspotChanged for hotspot broadcasts and onNetworkChanged for
     * connectivity broadcasts, never both for one broadcast.
     */
    public interface RouterStateListener {
        void onNetworkChanged(boolean available);

        void onHotspotChanged(boolean available);
    }

    private final HashSet<RouterStateListener> routerListeners = new HashSet<>();

    // the network and hotspot changes: the router follows the network, and router listeners hear of both
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A hotspot broadcast carries its own state extra and counts as available only when
            // that extra equals 13; a missing extra falls back to 11 and so reads as unavailable.
            boolean hotspot = "android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction());
            // getActiveNetworkInfo returns null when no network is active, which the info != null
            // check turns into unavailable.
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean available = hotspot ? intent.getIntExtra("wifi_state", 11) == 13 : info != null && info.isConnected();
            try {
                // Any available change enables the router. Only a lost connection, not a lost
                // hotspot, clears the remote devices and disables the router, so the hotspot going
                // down leaves the router as it was.
                if (upnpService != null && available) {
                    upnpService.get().getRouter().enable();
                } else if (upnpService != null && !hotspot) {
                    upnpService.getRegistry().removeAllRemoteDevices();
                    upnpService.get().getRouter().disable();
                }
            } catch (Exception ex) {
                log.error("router Exception:" + ex);
            }
            synchronized (routerListeners) {
                // Iterating over a copy lets a listener add or remove itself during the callback
                // without breaking the loop, since the lock is reentrant for the same thread.
                for (RouterStateListener listener : new ArrayList<>(routerListeners)) {
                    if (hotspot) {
                        listener.onHotspotChanged(available);
                    } else {
                        listener.onNetworkChanged(available);
                    }
                }
            }
        }
    };

    /**
     * Base callback that parses the Port output with Integer.parseInt and passes the optional Type
     * output as text, or null when it is missing; a non-numeric Port throws out of success.
     */
    public abstract class GetPortCallback extends ActionCallback {

        public GetPortCallback(Service service, String actionName) {
            super(new ActionInvocation(service.getAction(actionName)));
        }

        @Override
        public void success(ActionInvocation invocation) {
            ActionArgumentValue type = invocation.getOutput("Type");
            onPortResult(invocation, Integer.parseInt(String.valueOf(invocation.getOutput("Port").getValue())), type == null ? null : String.valueOf(type.getValue()));
        }

        public abstract void onPortResult(ActionInvocation invocation, int port, String servicePath);
    }

    // the device's PairDevice action; its result says whether the device accepted
    public abstract class PairDeviceCallback extends ActionCallback {

        /**
         * Name and Id are sent as given, while Type is always 0.
         */
        public PairDeviceCallback(Service service, String name, String id) {
            super(new ActionInvocation(service.getAction("PairDevice")));
            getActionInvocation().setInput("Name", name);
            getActionInvocation().setInput("Id", id);
            getActionInvocation().setInput("Type", 0);
        }

        @Override
        public void success(ActionInvocation invocation) {
            // The Result output is cast to Boolean and unboxed, so a missing or null Result throws
            // here rather than reaching received.
            received(invocation, (Boolean) invocation.getOutput("Result").getValue());
        }

        public abstract void received(ActionInvocation invocation, boolean accepted);
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            log.debug("onServiceConnected");
            try {
                // The binder from AndroidUpnpServiceImpl is itself the AndroidUpnpService, which
                // is why the cast holds.
                upnpService = (AndroidUpnpService) service;
                reportConnectStatusChanged();
                // Listeners hear of the bound state before discovery starts. The search asks for
                // all devices, and 60 is the MX value: the seconds devices may wait before
                // replying.
                upnpService.getControlPoint().search(new STAllHeader(), 60);
                log.debug("onServiceConnected search");
                connecting.set(false);
            } catch (Exception ex) {
                log.error("onServiceConnected Exception:" + ex.toString());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            log.debug("onServiceDisconnected");
            try {
                // Android calls this only when the service dies unexpectedly, not on
                // unbindService, which is why disconnectService clears the field and notifies
                // listeners itself.
                upnpService = null;
                connecting.set(false);
                reportConnectStatusChanged();
            } catch (Exception ex) {
                log.error("onServiceDisconnected Exception:" + ex.toString());
            }
        }
    };


    void notifyResult(ResultCallback actionCallback, boolean result, ActionResult statusCode) {
        notifyResultWithData(actionCallback, result, statusCode, null);
    }


    /**
     * A null callback is allowed; every result path goes through here, so callers may pass null
     * when they don't need the outcome.
     */
    void notifyResultWithData(ResultCallback actionCallback, boolean result, ActionResult statusCode, Object data) {
        if (actionCallback != null) {
            actionCallback.onResult(result, statusCode, data);
        }
    }


    /**
     * Opens a POST with an empty body and connects it at once; on any error it logs and returns
     * null.
     */
    private HttpURLConnection openPostConnection(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", "0");
            conn.connect();
            return conn;
        } catch (Exception ex) {
            log.error("getHttpURLConnection Exception:" + ex.toString());
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static DlnaManager getInstance() {
        if (instance == null) {
            synchronized (DlnaManager.class) {
                if (instance == null) {
                    instance = new DlnaManager();
                }
            }
        }
        return instance;
    }


    /**
     * Walks every element and keeps the text of the last one named position, or null when there is
     * none or parsing fails; for example, <player><position>5000</position></player> gives "5000".
     */
    private String parsePosition(String xmlString) {
        String position = null;
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(xmlString));
            for (int evt = parser.getEventType(); evt != XmlPullParser.END_DOCUMENT; evt = parser.next()) {
                if (evt == XmlPullParser.START_TAG && parser.getName().equals("position")) {
                    position = parser.nextText();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }


    /**
     * Each listener receives upnpService != null as read at the time of the call; the copy lets
     * listeners remove themselves during the callback.
     */
    private void reportConnectStatusChanged() {
        Log.d(logTag, "reportConnectStatusChanged");
        synchronized (this.listeners) {
            for (ConnectStatusListener listener : new ArrayList<>(listeners)) {
                listener.onConnectStatusChanged(upnpService != null);
            }
        }
    }


    /**
     * Only a real change is passed on, so repeated reports of the same state from events or action
     * results notify listeners once.
     */
    private void setPlayState(PlaybackState newState) {
        if (this.playState.get() != newState) {
            this.playState.set(newState);
            synchronized (callbacks) {
                Iterator iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    ((TransportStateListener) iterator.next()).onTransportStateChanged(newState);
                }
            }
        }
    }


    /**
     * Keeps the existing subscription when it is for the same device and service type; otherwise
     * it ends that one and subscribes to the new service.
     */
    private void subscribeAvTransport(Service service) {
        if (subscription != null) {
            Service currentService = subscription.getService();
            if (service.getDevice().equals(currentService.getDevice()) && service.getServiceType().equals(currentService.getServiceType())) {
                return;
            }
            // end() asks the control point to unsubscribe, and ended() then clears the field.
            subscription.end();
        }
        // the field is set once the subscription is established
        LastChangeSubscription newSubscription = new LastChangeSubscription(service);
        upnpService.getControlPoint().execute(newSubscription);
    }


    // Unescapes, URL-decodes and re-escapes the content of every quoted string in the JSON text
    public static String escapeJsonStrings(String jsonString) {
        // null and "" are returned unchanged.
        if (jsonString == null || jsonString.isEmpty()) {
            return jsonString;
        }
        // Matches one quoted JSON string, allowing backslash escapes inside it, and captures the
        // content without the quotes; text with no quote marks passes through unchanged.
        Pattern pattern = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
        Matcher matcher = pattern.matcher(jsonString);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String stringContent = matcher.group(1);
            try {
                stringContent = (String) new JSONTokener("\"" + stringContent + "\"").nextValue();
                if (stringContent.contains("%")) {
                    stringContent = URLDecoder.decode(stringContent, "UTF-8");
                }
            } catch (Exception e) {
                // keep the undecoded content
            }
            String escapedContent = escapeJson(stringContent);
            // quoteReplacement keeps any $ or \ in the content literal, since appendReplacement
            // would otherwise read them as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement("\"" + escapedContent + "\""));
        }
        matcher.appendTail(result);
        return result.toString();
    }


    public static String urlEncode(String content) {
        // null or "" gives "". URLEncoder writes spaces as "+", and the replace turns them into
        // %20, so "my file.mp4" becomes my%20file.mp4. A literal "+" in the input is already
        // encoded as %2B, so the replace touches only spaces.
        if (content != null && !content.equals("")) {
            try {
                String encodedContent = URLEncoder.encode(new String(content.getBytes(), "UTF-8"), "UTF-8");
                encodedContent = encodedContent.replace("+", "%20");
                return encodedContent;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }


    private boolean isActive1001Tv(String hostString, String portString) {
        // Returns true only on a 200 reply whose body contains the marker text; any other status,
        // a connection error or an unreadable body gives false.
        String tv1001activeUrl = "http://" + hostString + ":" + portString + "/query/active-app";
        try {
            URL url = new URL(tv1001activeUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String body = HttpUtils.readBody(conn);
                if (body.contains("1001 TVs")) {
                    return true;
                }
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    private boolean iteratorContains(String stringToFind, Iterator<String> keys) {
        // Consumes the iterator, so each check needs a fresh keys() call, as pairWithDevice does.
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals(stringToFind)) {
                return true;
            }
        }
        return false;  // keys is empty or we can't find stringToFind
    }



    private static String escapeJson(String input) {
        if (input == null) return "";
        StringBuilder escapedJson = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            switch (c) {
                case '\"':
                    escapedJson.append("\\\"");
                    break;
                case '\\':
                    escapedJson.append("\\\\");
                    break;
                case '\b':
                    escapedJson.append("\\b");
                    break;
                case '\f':
                    escapedJson.append("\\f");
                    break;
                case '\n':
                    escapedJson.append("\\n");
                    break;
                case '\r':
                    escapedJson.append("\\r");
                    break;
                case '\t':
                    escapedJson.append("\\t");
                    break;
                case '/':
                    escapedJson.append("\\/");
                    break;
                case '<':
                    escapedJson.append("\\u003c");
                    break;
                case '>':
                    escapedJson.append("\\u003e");
                    break;
                default:
                    if (c < 32) {
                        escapedJson.append(String.format("\\u%04x", (int) c));
                    } else {
                        escapedJson.append(c);
                    }
                    break;
            }
        }
        return escapedJson.toString();
    }



    //public methods start
    public Future executeAction(ActionCallback actionCallback) {
        // Returns the control point's Future, or null when the service is not bound (binding then
        // starts) or execute throws.
        try {
            ControlPoint controlPoint = getControlPoint();
            if (controlPoint != null) {
                Log.d(logTag, "execute actionCallback");
                return controlPoint.execute(actionCallback);
            } else {
                Log.d(logTag, "ControlPoint is null");
                return null;
            }

        } catch (Exception ex) {
            log.error("executeAction Exception: " + ex.toString());
            ex.printStackTrace();
        }
        return null;
    }


    public ControlPoint getControlPoint() {
        // While unbound this returns null and also starts binding through ensureConnected, so a
        // later call after onServiceConnected can succeed.
        if (this.upnpService != null) {
            return this.upnpService.getControlPoint();
        }
        ensureConnected();
        return null;
    }


    public int getPort() {
        return serverPort;
    }


    public String getIpAddress() {
        return (String) ipAddress.get();
    }


    public LocalMediaServer getHttpServer() {
        return httpServer;
    }


    public String getFileUrl(File file) {
        String encodedPath = "";
        if (file != null) {
            encodedPath = file.getAbsolutePath();
        }
        return "http://" + ((String) ipAddress.get()) + ":" + serverPort + Uri.encode(encodedPath, "/");
    }


    public String getUrl(String url) {
        // Same form as getFileUrl, for a path the caller already has.
        return "http://" + ((String) ipAddress.get()) + ":" + serverPort + Uri.encode(url, "/");
    }


    public int getPairPort() {
        return port;
    }


    public void getPositionInfo(Device device, ResultCallback actionCallback, String hostString, String portString) {
        // With a host string, the device's /query/media-player endpoint is polled on a new thread
        // and the data is the position text from parsePosition; otherwise the UPnP GetPositionInfo
        // action runs and the data is a PositionInfo. Callers must therefore handle either a
        // String or a PositionInfo.
        if (upnpService != null) {
            if (hostString != null) {
                new Thread(new Runnable() {
                    public void run() {
                        HttpURLConnection conn = null;
                        try {
                            String mediaPlayerUrl = "http://" + hostString + ":" + portString + "/query/media-player";
                            URL url = new URL(mediaPlayerUrl);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            conn.setRequestProperty("Content-Length", "0");
                            conn.connect();
                            // A non-200 reply gives InvalidOperation, while a connection or read
                            // error gives DeviceOffline.
                            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                            } else {
                                String xmlString = HttpUtils.readBody(conn);
                                String position = parsePosition(xmlString);
                                notifyResultWithData(actionCallback, true, ActionResult.Ok, position);
                            }
                            conn.disconnect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            notifyResult(actionCallback, false, ActionResult.DeviceOffline);
                        }
                    }
                }).start();
            } else if (device != null) {
                Service avTransportService = device.findService(avTransportType);
                if (avTransportService != null) {
                    upnpService.getControlPoint().execute(new GetPositionInfo(avTransportService) {
                        @Override
                        public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                            notifyResultWithData(actionCallback, true, ActionResult.Ok, positionInfo);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            log.debug("GetPositionInfo failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            // fromException maps the invocation's failure to a result code.
                            notifyResult(actionCallback, false, ActionResult.fromException(invocation.getFailure()));
                        }
                    });
                } else {
                    notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                }
            } else {
                notifyResult(actionCallback, false, ActionResult.InvalidParam);
            }
        } else {
            notifyResult(actionCallback, false, ActionResult.IllegalState);
            ensureConnected();
        }
    }


    public Registry getRegistry() {
        // null while unbound, and binding then starts, so callers such as addDevice and
        // removeLocalDevice return false.
        if (upnpService != null) {

            Log.d(logTag, "getRegistry mUpnpService is not null");
            return upnpService.getRegistry();
        }
        Log.d(logTag, "getRegistry mUpnpService is null");
        ensureConnected();
        return null;
    }


    public void setContext(Context applicationContext) {
        // Registers networkReceiver for connectivity and hotspot broadcasts; the stored context is
        // also what connectService builds its Intent from, so this must run first.
        this.context = applicationContext;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        applicationContext.registerReceiver(networkReceiver, filter);
    }


    public boolean isServiceConnected() {
        return upnpService != null;
    }


    public void mirrorUrl(final Device device, Pair webServerInfo, final ResultCallback actionCallback) {
        // Sets a URL (first) and metadata (second) that the caller has already built on the
        // AVTransport. On success it subscribes to events, marks the state Stopped and calls play,
        // whose result is the one the caller receives; the success of SetAVTransportURI alone is
        // never reported.
        if (upnpService != null) {
            if (device == null || webServerInfo == null) {
                notifyResult(actionCallback, false, ActionResult.InvalidParam);
            } else {
                // The local server is started first, and a failure to start it is passed on as the
                // result code.
                final ActionResult httpServerResult = startHttpServer();
                if (ActionResult.Ok == httpServerResult) {
                    Service service = device.findService(avTransportType);
                    if (service != null) {

                        upnpService.getControlPoint().execute(new SetAVTransportURI(service, (String) webServerInfo.first, (String) webServerInfo.second) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                subscribeAvTransport(service);
                                // Stopped is set before play because play refuses to act while the
                                // state is Idle.
                                setPlayState(PlaybackState.Stopped);
                                play(device, actionCallback, null, null);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                log.debug("Mirror failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                // A failed URI set returns the state to Idle, so play and stop are
                                // refused until a new URI succeeds.
                                setPlayState(PlaybackState.Idle);
                                notifyResult(actionCallback, false, ActionResult.fromException(invocation.getFailure()));
                            }
                        });
                    } else {
                        notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                    }
                } else {
                    notifyResult(actionCallback, false, httpServerResult);
                }
            }
        } else {
            notifyResult(actionCallback, false, ActionResult.IllegalState);
            ensureConnected();
            return;
        }
    }


    public void castToRoku(final Device device, final File file, final ResultCallback actionCallback, final String hostString, final String portString, final String appIdString) {
        // There are three outcomes. Invalid input, including an unsupported media type, fails with
        // InvalidParam. A device whose lowercase friendly name passes the name check gets an HTTP
        // POST carrying the media URL as parameters. Any other device gets the file through
        // SetAVTransportURI and then play, as in mirrorUrl.
        if (this.upnpService != null) {
            log.error("Roku first step");
            // The server is started before the input checks, and only the UPnP route looks at its
            // result.
            final ActionResult httpServerResult = startHttpServer();
            if (device == null || file == null || !file.exists() || !file.canRead() || !MediaUtil.isSupportedMedia(file)) {
                notifyResult(actionCallback, false, ActionResult.InvalidParam);
            } else if (device.getDetails().getFriendlyName().toLowerCase().contains("roku")) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            HttpURLConnection conn = null;
                            String encodedUrl = Uri.encode(file.getAbsolutePath(), "/");
                            String path = file.getAbsolutePath();
                            String mime = MediaUtil.getMimeType(path);
                            // The device is asked which app is active; when the marker text
                            // appears, parameters go to /input, otherwise to /launch/ followed by
                            // appIdString.
                            boolean is1001TV = isActive1001Tv(hostString, portString);
                            String tv1001Url = "http://" + hostString + ":" + portString + "/input";
                            String rokuUrl = "http://" + hostString + ":" + portString + "/launch/" + appIdString;

                            String url = is1001TV ? tv1001Url : rokuUrl;

                            // contentID is the file's local server URL encoded again as one query
                            // value, so ":" becomes %3A, "/" becomes %2F and an already encoded
                            // %20 becomes %2520.
                            String mediaUrlParam = "contentID=" + urlEncode("http://" + getIpAddress() + ":" + getPort() + encodedUrl);
                            // mediaType starts as image and is replaced for video or audio MIME
                            // types; every other type stays image.
                            String mediaTypeIDParam = "&mediaType=" + urlEncode("image");
                            String mediaTitleParam = "&title=" + urlEncode(file.getName());
                            String params = mediaUrlParam + mediaTypeIDParam + mediaTitleParam;

                            if (mime.startsWith("video")) {
                                mediaTypeIDParam = "&mediaType=" + urlEncode("video");
                                mediaTitleParam = "&title=" + urlEncode(file.getName());
                                params = mediaUrlParam + mediaTypeIDParam + mediaTitleParam;
                            } else if (mime.startsWith("audio")) {
                                mediaTypeIDParam = "&mediaType=" + urlEncode("audio");
                                mediaTitleParam = "&title=" + urlEncode(file.getName());
                                params = mediaUrlParam + mediaTypeIDParam + mediaTitleParam;
                            }

                            String urlString = url + "?" + params;
                            conn = openPostConnection(urlString);
                            // A null connection from openPostConnection throws here and ends in
                            // the catch with DeviceOffline.
                            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                notifyResult(actionCallback, false, ActionResult.DeviceOffline);
                            } else {
                                // Playing is set on a 200 reply without waiting for any event from
                                // the device.
                                setPlayState(PlaybackState.Playing);
                                notifyResult(actionCallback, true, ActionResult.Ok);
                            }
                            conn.disconnect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            notifyResult(actionCallback, false, ActionResult.DeviceOffline);
                        }
                    }
                }).start();
            } else if (ActionResult.Ok == httpServerResult) {
                Service service = device.findService(avTransportType);
                if (service != null) {
                    // The pair holds the URL (first) and metadata (second) for SetAVTransportURI,
                    // built from the file, the stored IP and serverPort.
                    final Pair urlAndMetadata = MediaUtil.buildUrlAndMetadata("", "", file, (String) ipAddress.get(), serverPort);
                    log.debug("Mirror file:" + file.getAbsolutePath() + "\nurlAndMetadata:" + urlAndMetadata);

                    upnpService.getControlPoint().execute(new SetAVTransportURI(service, (String) urlAndMetadata.first, (String) urlAndMetadata.second) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            subscribeAvTransport(service);
                            setPlayState(PlaybackState.Stopped);
                            play(device, actionCallback, null, null);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            log.debug("Mirror failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            setPlayState(PlaybackState.Idle);
                            notifyResult(actionCallback, false, ActionResult.fromException(invocation.getFailure()));
                        }
                    });
                } else {
                    notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                }
            } else {
                notifyResult(actionCallback, false, httpServerResult);
            }
        } else {
            notifyResult(actionCallback, false, ActionResult.IllegalState);
            ensureConnected();
        }
    }


    public void pause(Device device, ResultCallback actionCallback, String hostString, String portString) {
        // With a host string, /input?cmd=pause is posted on a new thread whatever the tracked
        // state is. Otherwise the UPnP Pause runs only in Playing, and any other state gives
        // InvalidOperation.
        if (upnpService != null) {
            if (hostString != null) {
                new Thread(new Runnable() {
                    public void run() {
                        HttpURLConnection conn = null;
                        String commandUrl = "http://" + hostString + ":" + portString + "/input?cmd=pause";
                        try {
                            conn = openPostConnection(commandUrl);

                            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                notifyResult(actionCallback, false, ActionResult.DeviceOffline);
                            } else {
                                setPlayState(PlaybackState.Paused);
                                notifyResult(actionCallback, true, ActionResult.Ok);
                            }
                            conn.disconnect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            notifyResult(actionCallback, false, ActionResult.DeviceOffline);
                        }
                    }
                }).start();
            } else if (this.playState.get() == PlaybackState.Playing) {
                if (device != null) {
                    Service service = device.findService(avTransportType);
                    if (service != null) {
                        upnpService.getControlPoint().execute(new Pause(service) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                // The state becomes Paused only after the device confirms; a
                                // failure leaves it unchanged.
                                setPlayState(PlaybackState.Paused);
                                notifyResult(actionCallback, true, ActionResult.Ok);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                log.debug("Pause failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                notifyResult(actionCallback, false, ActionResult.fromException(invocation.getFailure()));
                            }
                        });
                    } else {
                        notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                    }
                } else {
                    notifyResult(actionCallback, false, ActionResult.InvalidParam);
                }
            } else {
                notifyResult(actionCallback, false, ActionResult.InvalidOperation);
            }
        } else {
            notifyResult(actionCallback, false, ActionResult.IllegalState);
            ensureConnected();
        }
    }


    public void play(Device device, ResultCallback actionCallback, String hostString, String portString) {
        // With a host string, /input?cmd=play is posted on a new thread. The UPnP Play is refused
        // only in Idle, so Stopped or Paused, for example right after SetAVTransportURI, can play.
        if (upnpService != null) {
            if (hostString != null) {
                new Thread(new Runnable() {
                    public void run() {
                        HttpURLConnection conn = null;
                        String commandUrl = "http://" + hostString + ":" + portString + "/input?cmd=play";
                        try {
                            conn = openPostConnection(commandUrl);
                            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                notifyResult(actionCallback, false, ActionResult.DeviceOffline);
                            } else {
                                setPlayState(PlaybackState.Playing);
                                notifyResult(actionCallback, true, ActionResult.Ok);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            notifyResult(actionCallback, false, ActionResult.DeviceOffline);
                        } finally {
                            // The finally block closes the connection on every path, including a
                            // non-200 reply or an exception.
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
                }).start();
            } else if (this.playState.get() != PlaybackState.Idle) {
                if (device != null) {
                    Service service = device.findService(avTransportType);
                    if (service != null) {
                        upnpService.getControlPoint().execute(new Play(service) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                setPlayState(PlaybackState.Playing);
                                notifyResult(actionCallback, true, ActionResult.Ok);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                log.debug("Play failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                // A failed Play sets Stopped, not Idle, so a later play call still
                                // goes to the device.
                                setPlayState(PlaybackState.Stopped);
                                notifyResult(actionCallback, false, ActionResult.fromException(invocation.getFailure()));
                            }
                        });
                    } else {
                        notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                    }
                } else {
                    notifyResult(actionCallback, false, ActionResult.InvalidParam);
                }
            } else {
                notifyResult(actionCallback, false, ActionResult.InvalidOperation);
            }
        } else {
            notifyResult(actionCallback, false, ActionResult.IllegalState);
            ensureConnected();
        }
    }


    public void addListener(ConnectStatusListener listener) {
        // null is ignored, and the set keeps a listener added twice only once; removeListener
        // takes it out again.
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }


    public void addRouterListener(RouterStateListener listener) {
        // The same lock guards networkReceiver's loop, so adding or removing never overlaps a
        // broadcast being delivered.
        synchronized (routerListeners) {
            routerListeners.add(listener);
        }
    }


    public void removeRouterListener(RouterStateListener listener) {
        synchronized (routerListeners) {
            routerListeners.remove(listener);
        }
    }


    // asks the device's service for the port of its HTTP side: GetConnectionInfo on the mirror services, else GetPort
    public void getPortInfo(Device device, ServiceType serviceType, boolean tryConnect, ResultCallback actionCallback) {
        // The checks run in order: unbound gives IllegalState and starts binding, a null device
        // gives InvalidParam, and a device without the service gives InvalidOperation.
        if (upnpService == null) {
            notifyResult(actionCallback, false, ActionResult.IllegalState);
            ensureConnected();
        } else if (device == null) {
            notifyResult(actionCallback, false, ActionResult.InvalidParam);
        } else {
            Service service = device.findService(serviceType);
            if (service == null) {
                notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                return;
            }
            String actionName = "GetPort";
            // GetConnectionInfo is chosen for the TV or mirror types when tryConnect is set or the
            // device does not have exactly two services. A mirror device with three services and
            // tryConnect false still uses it, while one with exactly two uses GetPort.
            if ((serviceType.equals(tvServiceType) || serviceType.equals(mirrorServiceType)) && (tryConnect || device.findServices().length != 2)) {
                actionName = "GetConnectionInfo";
            }
            // PortActionCallback reports to actionCallback; pairWithPortLookup casts the data it
            // receives to int as the port.
            upnpService.getControlPoint().execute(new PortActionCallback(this, service, actionName, actionCallback));
        }
    }


    public void selectDevice(Device device, ServiceType serviceType, boolean tryConnect, ResultCallback actionCallback) {
        // Passes straight through to getPortInfo with the same arguments.
        getPortInfo(device, serviceType, tryConnect, actionCallback);
    }


    // looks up the device's HTTP port over UPnP, then pairs over HTTP; the result is whether the device accepted
    public void pairWithPortLookup(Device device, String name, String id, String type, ServiceType serviceType, ResultCallback actionCallback) {
        // The host comes from the descriptor URL for remote devices and from the presentation URI
        // otherwise; device must be non-null, since it is used before any check.
        final String host = device instanceof RemoteDevice ? ((RemoteDeviceIdentity) device.getIdentity()).getDescriptorURL().getHost()
                : device.getDetails().getPresentationURI().getHost();
        // tryConnect is true, so the TV and mirror types always use GetConnectionInfo here. A port
        // of 0 or less counts as a failure with HttpError, while a failed lookup passes on its own
        // code.
        getPortInfo(device, serviceType, true, (success, result, value) -> {
            if (!success || (int) value <= 0) {
                notifyResult(actionCallback, false, success ? ActionResult.HttpError : result);
                return;
            }
            // Runs inside the lookup's callback, so the blocking HTTP calls of pairWithDevice
            // happen on that callback thread.
            pairDevice(host, (int) value, name, id, type, actionCallback);
        });
    }


    // pairs over HTTP with a known address; the result is whether the device accepted
    public void pairDevice(String host, int port, String name, String id, String type, ResultCallback actionCallback) {
        // The data becomes a Boolean: on success it is true when no info came back or the info
        // says paired, and false on a refusal; on failure it is null. For example, a /pair reply
        // without a result key gives true.
        pairWithDevice(host, port, name, id, type, (paired, pairResult, info) ->
                notifyResultWithData(actionCallback, paired, pairResult, paired ? info == null || ((PairResultInfo) info).isPaired() : null));
    }


    // pairs over UPnP through the service's PairDevice action
    public void sendAction(Device device, String name, String id, ServiceType serviceType, ResultCallback actionCallback) {
        if (upnpService == null) {
            notifyResult(actionCallback, false, ActionResult.IllegalState);
            ensureConnected();
            return;
        }
        // device is tested before service, so a null device gives InvalidParam rather than
        // InvalidOperation.
        Service service = device == null ? null : device.findService(serviceType);
        if (device == null) {
            notifyResult(actionCallback, false, ActionResult.InvalidParam);
        } else if (service == null) {
            notifyResult(actionCallback, false, ActionResult.InvalidOperation);
        } else {
            upnpService.getControlPoint().execute(new BooleanActionCallback(this, service, name, id, actionCallback));
        }
    }


    public void release() {
        // Unbinds the UPnP service, then stops the local server; connectService and
        // startHttpServer can bring both back, since the singleton stays in place.
        disconnectService();
        stopHttpServer();
    }


    public void addConnectionListener(ConnectionListener listener) {
        addListener(listener);
    }


    public void removeConnectionListener(ConnectionListener listener) {
        removeListener(listener);
    }


    public boolean removeLocalDevice(LocalDevice device) {
        // Returns false when unbound, in which case binding starts, or when removal throws.
        try {
            Registry registry = getRegistry();
            if (registry != null) {
                registry.removeDevice(device);
                return true;
            }
            return false;
        } catch (Exception ex) {
            log.error("removeDevice Exception: " + ex.toString());
            ex.printStackTrace();
        }
        return false;
    }


    public void seek(final Device device, final ResultCallback actionCallback, final String relCount, final String _ip, String portString) {
        log.error("test seek  time : " + relCount + " ip: " + _ip);
        // Seek runs only in Playing or Stopped, never in Paused or Idle. Any non-null ip fails
        // with InvalidOperation. relCount goes unchanged into jupnp's Seek, which seeks in
        // relative-time mode, so a value such as 0:01:30 is expected.
        try {
            if (upnpService != null) {
                if (this.playState.get() == PlaybackState.Playing || this.playState.get() == PlaybackState.Stopped) {
                    if (_ip != null) {
                        notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                        return;
                    } else if (device != null) {
                        Service service = device.findService(avTransportType);
                        if (service != null) {
                            upnpService.getControlPoint().execute(new Seek(service, relCount) {
                                @Override
                                public void success(ActionInvocation invocation) {
                                    notifyResult(actionCallback, true, ActionResult.Ok);
                                }

                                @Override
                                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                    log.debug("Seek failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                    notifyResult(actionCallback, false, ActionResult.fromException(invocation.getFailure()));
                                }
                            });
                            return;
                        }
                        notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                        return;
                    } else {
                        notifyResult(actionCallback, false, ActionResult.InvalidParam);
                        return;
                    }
                }
                notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                return;
            }
            notifyResult(actionCallback, false, ActionResult.IllegalState);
            ensureConnected();
        } catch (Exception e) {
            // Any exception thrown while setting up the seek becomes Unknown rather than leaving
            // the caller without a result.
            log.info("DLNAManager seek error, e:" + e.toString());
            notifyResult(actionCallback, false, ActionResult.Unknown);
        }
    }


    public void connectService() {
        log.debug("ConnectRemoteService mUpnpService is null:" + (upnpService == null) + " mIsConnecting:" + connecting.get());
        try {
            // Binds only when unbound and no bind is pending. startService keeps the service
            // running beyond this binding until stopService, and BIND_AUTO_CREATE creates it if
            // needed. The service arrives later in serviceConnection, so it can't be used right
            // after this returns.
            if (upnpService == null && !connecting.get()) {
                log.debug("startService AndroidUpnpServiceImpl");
                started.set(true);
                connecting.set(true);

                Intent serviceIntent = new Intent(context, AndroidUpnpServiceImpl.class);
                context.startService(serviceIntent);

                context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                log.debug("bindService  finish");
            }
        } catch (Exception ex) {
            log.error("connectService Exception:" + ex);
            // If starting or binding throws, both flags are reset so a later call can try again.
            this.connecting.set(false);
            this.started.set(false);
        }
    }


    public ActionResult startHttpServer() {
        // Creates and starts the server only when none exists, and otherwise returns Ok at once;
        // serverPort changes only after a successful start.
        if (httpServer == null) {
            try {
                httpServer = new LocalMediaServer();
                httpServer.start();
                serverPort = httpServer.getPort();
                return ActionResult.Ok;
            } catch (Exception ex) {
                ex.printStackTrace();
                log.error("startHttpServer:" + ex.toString());
                return ActionResult.HttpServerFailed;
            }
        }
        return ActionResult.Ok;
    }


    public void disconnectService() {
        log.debug("disconnectService mUpnpService is null:" + (upnpService == null));
        // Local devices are removed from the registry while it is still reachable, before
        // unbinding.
        if (upnpService != null) {
            started.set(false);
            this.upnpService.getRegistry().removeAllLocalDevices();
            connecting.set(false);
        }
        try {
            if (upnpService != null) {
                context.unbindService(serviceConnection);

                // The service is stopped only when its router is non-null; otherwise it is only
                // unbound.
                if ((AndroidRouter) upnpService.get().getRouter() != null) {
                    log.info("stopService AndroidUpnpServiceImpl");
                    context.stopService(new Intent(context, AndroidUpnpServiceImpl.class));
                } else {
                    log.error("don't stopService androidRouter is null");
                }
                // Unbinding does not trigger onServiceDisconnected, so the field is cleared and
                // listeners are told here.
                upnpService = null;
                reportConnectStatusChanged();
            }
        } catch (Exception ex) {
            log.error("stopService Exception:" + ex.toString());
        }
    }


    public void stop(Device device, ResultCallback actionCallback, String hostString, String portString) {
        // With a host string, /input?cmd=stop is posted whatever the tracked state is; the UPnP
        // Stop is refused only in Idle.
        if (upnpService != null) {
            if (hostString != null) {
                new Thread(new Runnable() {
                    public void run() {
                        HttpURLConnection conn = null;
                        String commandUrl = "http://" + hostString + ":" + portString + "/input?cmd=stop";

                        try {
                            conn = openPostConnection(commandUrl);
                            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                notifyResult(actionCallback, false, ActionResult.DeviceOffline);
                            } else {
                                setPlayState(PlaybackState.Stopped);
                                notifyResult(actionCallback, true, ActionResult.Ok);
                            }
                            conn.disconnect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            notifyResult(actionCallback, false, ActionResult.DeviceOffline);
                        }
                    }
                }).start();
            } else if (this.playState.get() != PlaybackState.Idle) {
                if (device != null) {
                    Service service = device.findService(avTransportType);
                    if (service != null) {
                        upnpService.getControlPoint().execute(new Stop(service) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                // Stopped, not Idle, keeps play available afterwards without
                                // setting a new URI.
                                setPlayState(PlaybackState.Stopped);
                                notifyResult(actionCallback, true, ActionResult.Ok);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                log.debug("Stop failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                notifyResult(actionCallback, false, ActionResult.fromException(invocation.getFailure()));
                            }
                        });
                    } else {
                        notifyResult(actionCallback, false, ActionResult.InvalidOperation);
                    }
                } else {
                    notifyResult(actionCallback, false, ActionResult.InvalidParam);
                }
            } else {
                notifyResult(actionCallback, false, ActionResult.InvalidOperation);
            }
        } else {
            notifyResult(actionCallback, false, ActionResult.IllegalState);
            ensureConnected();
        }
    }


    public void pairWithDevice(String host, int port, String androidName, String androidDeviceID, String pairType, ResultCallback actionCallback) {
        // Does blocking HTTP on the calling thread, so it has to run off Android's main thread. It
        // first GETs the root for basic info, then GETs /pair with identifying headers, and
        // reports the outcome through actionCallback.
        JSONObject results;
        HttpURLConnection conn;
        String rootString;
        String rootUrlString = "http://" + host + ":" + port;
        try {
            URL url = new URL(rootUrlString);
            conn = (HttpURLConnection) url.openConnection();
            // The 10-second connect timeout applies only to this first request; the /pair request
            // uses the default.
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.info("connect fail, the response code is :  " + conn.getResponseCode());
                notifyResultWithData(actionCallback, false, ActionResult.HttpError, null);
                return;
            }
            String basicInfo = HttpUtils.readBody(conn);
            log.debug("getBasicDeviceInfo: " + basicInfo);
            results = new JSONObject(basicInfo);
            // The root reply counts only when it is JSON with code 0 and a result key; the result
            // is kept as rootString. For example, {"code":0,"result":"x"} gives x, while
            // {"code":1} gives "".
            if (iteratorContains("result", results.keys()) && iteratorContains("code", results.keys()) && results.getInt("code") == 0) {
                try {
                    rootString = escapeJsonStrings(results.getString("result"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    rootString = "";
                }
            } else {
                rootString = "";
            }
        } catch (Exception ex) {
            notifyResultWithData(actionCallback, false, ActionResult.HttpError, null);
            ex.printStackTrace();
            log.info(" rootUrlString : " + rootUrlString + "; ex = " + ex.toString());
            return;
        }

        String urlString = "http://" + host + ":" + port + "/pair";
        // The port is stored for getPairPort before /pair is tried, so it is kept even when
        // pairing then fails.
        DlnaManager.port = port;
        log.info(" urlString : " + urlString);
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The headers carry the name, id and type URL-encoded, with spaces written as %20.
            conn.setRequestProperty("Name", urlEncode(androidName).replaceAll("\\+", "%20"));
            conn.setRequestProperty("Device-Id", urlEncode(androidDeviceID));
            conn.setRequestProperty("Type", urlEncode(pairType));
            String versionName;
            try {
                // Version is the app's versionName, or "" when the package info can't be read.
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception ex) {
                log.debug("PairByAPI:" + ex.toString());
                versionName = "";
            }
            conn.setRequestProperty("Version", versionName);
            conn.connect();
            log.info(" getResponseCode : " + conn.getResponseCode());
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.info(" connect fail the response code is :  " + conn.getResponseCode());
                notifyResultWithData(actionCallback, false, ActionResult.HttpError, null);
                return;
            }
            String response = HttpUtils.readBody(conn);
            log.info(" getResponseCode : " + response);
            results = new JSONObject(response);
            // A reply without result, or a result without pair_result, counts as success with no
            // info, which pairDevice reads as paired.
            if (!iteratorContains("result", results.keys())) {
                notifyResultWithData(actionCallback, true, ActionResult.Ok, null);
                return;
            }
            JSONObject result = results.getJSONObject("result");
            if (!iteratorContains("pair_result", result.keys())) {
                notifyResultWithData(actionCallback, true, ActionResult.Ok, null);
                return;
            }
            // Any pair_result other than 1 is a refusal: the call still succeeds with Ok, but the
            // info says not paired and carries no root string.
            if (result.getInt("pair_result") != 1) {
                log.info(" refuse device pair ");
                PairResultInfo info = new PairResultInfo("", "", false, null);
                notifyResultWithData(actionCallback, true, ActionResult.Ok, info);
                return;
            }
            String id = null;
            String deviceName;
            try {
                // If Device-Id or Device-Name is missing, getString throws and deviceName becomes
                // null, while id keeps whatever was read before the failure (null when Device-Id
                // was the missing one).
                id = escapeJsonStrings(result.getString("Device-Id"));
                deviceName = escapeJsonStrings(result.getString("Device-Name"));
            } catch (Exception ex) {
                ex.printStackTrace();
                deviceName = null;
            }
            PairResultInfo info = new PairResultInfo(id, deviceName, true, rootString);
            log.info(" device pair success ");
            notifyResultWithData(actionCallback, true, ActionResult.Ok, info);
        } catch (Exception ex) {
            notifyResultWithData(actionCallback, false, ActionResult.HttpError, null);
            String content = Log.getStackTraceString(ex);
            log.info(" urlString : \n " + content);
            ex.printStackTrace();
        }
    }


    public void stopHttpServer() {
        try {
            // The field is cleared only after stop() returns; if stop throws, the instance is kept
            // and startHttpServer will not create a new one.
            if (httpServer != null) {
                httpServer.stop();
                httpServer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("stopHttpServer:" + ex.toString());
        }
    }


    public void pauseService() {
        Log.d(logTag, "PauseService");
        // Pauses the registry through Registry.pause, and resumeService undoes it; both only log
        // while unbound.
        try {
            if (upnpService == null || upnpService.getRegistry() == null) {
                Log.d(logTag, "PauseService fail, because service is null");
            } else {
                upnpService.getRegistry().pause();
            }
        } catch (Exception ex) {
            log.error("PauseService Exception:" + ex.toString());
            ex.printStackTrace();
        }
    }


    public void ensureConnected() {
        // Passes straight to connectService, so it does nothing while a bind is pending or the
        // service is bound.
        connectService();
    }


    public void restartService() {
        // Runs on a new thread so the caller is not held up; disconnectService clears upnpService
        // first, which lets connectService bind anew.
        new Thread(new Runnable() {
            @Override
            public void run() {
                log.debug("RestartService");
                disconnectService();
                connectService();
                log.debug("RestartService END");
            }
        }).start();
    }


    public void resumeService() {
        Log.d(logTag, "ResumeService");
        try {
            if (upnpService == null || upnpService.getRegistry() == null) {
                Log.d(logTag, "ResumeService fail, because service is null");
            } else {
                upnpService.getRegistry().resume();
            }
        } catch (Exception ex) {
            log.info("ResumeService Exception:" + ex.toString());
        }
    }


    public void removeListener(ConnectStatusListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }


    public void setIpAddress(String ip) {
        String str = this.logTag;
        StringBuilder sb = new StringBuilder();
        sb.append("set new ip:");
        sb.append(ip);
        Log.d(str, sb.toString());
        // null or empty input is ignored, keeping the previous address.
        if (ip != null && !ip.isEmpty()) {
            this.ipAddress.set(ip);
        }
    }


    public boolean addLocalDevice(LocalDevice device) {
        // Registers the device with both DiscoveryOptions flags set to true.
        return addDevice(device, new DiscoveryOptions(true, true));
    }


    public boolean addDevice(LocalDevice device, DiscoveryOptions option) {
        // Returns false when unbound, in which case binding starts, or when the registry throws.
        try {
            Registry registry = getRegistry();
            if (registry != null) {
                registry.addDevice(device, option);
                return true;
            }
            return false;
        } catch (Exception ex) {
            log.error("removeDevice Exception: " + ex.toString());
            ex.printStackTrace();
        }
        return false;
    }


    private DlnaManager() {
        // Private so that getInstance is the only way to create the singleton; it starts in Idle
        // with no IP address.
        this.logTag = "DLNAManager D";
        this.connecting = new AtomicBoolean(false);
        this.started = new AtomicBoolean(false);
        this.ipAddress = new AtomicReference();
        this.playState = new AtomicReference(PlaybackState.Idle);
    }


    /**
     * Follows AVTransport events: established stores this as the current subscription, ended
     * clears it, and LastChange events update playState.
     */
    private class LastChangeSubscription extends SubscriptionCallback {
        protected LastChangeSubscription(Service service) {
            super(service);
        }

        /**
         * A failure before establishment leaves the field null, so the next subscribeAvTransport
         * call subscribes again.
         */
        protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
        }

        protected void established(GENASubscription sub) {
            // The parameter here is named sub, so the plain name refers to the manager's field.
            subscription = this;
        }

        protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) {
            // DlnaManager.this is needed because the parameter named subscription hides the field.
            DlnaManager.this.subscription = null;
        }

        // reads the TransportState out of the LastChange event
        protected void eventReceived(GENASubscription sub) {
            // LastChange holds an XML event document as a string. Each InstanceID element's
            // children are scanned for TransportState, and its val attribute, such as PLAYING, is
            // mapped by PlaybackState.fromValue.
            StateVariableValue lastChangeValue = (StateVariableValue) sub.getCurrentValues().get("LastChange");
            if (lastChangeValue != null) {
                if ((lastChangeValue.getDatatype().getBuiltin() == Datatype.Builtin.STRING)) {
                    String value = (String) lastChangeValue.getValue();
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            // the event data comes from the network, so entities are not expanded
                            dbFactory.setExpandEntityReferences(false);
                            NodeList returnNodes = dbFactory.newDocumentBuilder()
                                    .parse(new StringBufferInputStream(value)).getElementsByTagName("InstanceID");
                            for (int i = 0; i < returnNodes.getLength(); i++) {
                                NodeList values = returnNodes.item(i).getChildNodes();
                                for (int j = 0; j < values.getLength(); j++) {
                                    Node node = values.item(j);
                                    if ("TransportState".equals(node.getNodeName()) && node.hasAttributes()) {
                                        // A TransportState without a val attribute throws here and
                                        // is caught below, leaving the state unchanged.
                                        PlaybackState state = PlaybackState.fromValue(node.getAttributes().getNamedItem("val").getNodeValue());
                                        setPlayState(state);
                                        // Only the first TransportState found is used, even when
                                        // several instances report one.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Missed events are ignored; the state is updated again only when the next event arrives.
         */
        protected void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
        }
    }
}
