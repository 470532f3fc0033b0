/*
 * Builds a receiver description from a scanned QR text or USB intent, a UPnP action's outputs, a
 * saved history entry or a bare ip and port, then refreshes it by probing the receiver over HTTP.
 * CheckOnlineAndUpdateIP confirms a candidate: it narrows a '|'-joined ip to the address that
 * answered and passes the answer's JSON to setExtendTargetClientInfo, which overwrites id, name,
 * version, type and the pair, busy and file flags. The album, cloud, business and account getters
 * read that parsed info and fall back to defaults until a probe succeeds. supportCodec instead
 * reads a proto ClientInfo set separately through setClientInfo.
 */
package com.obtazo.swiftlink.mirror.entity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;
import app.filetransfer.NetRequestUtil;

import com.google.gson.Gson;
import com.obtazo.swiftlink.mirror.MirrorApplication;

import org.apache.log4j.Logger;
import org.jupnp.model.action.ActionArgumentValue;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A receiver the phone can mirror to: where it is (ip, port), what it is (type, versions, name,
 * id) and what it answered when probed (pair mode and state, features).
 */
public class TargetInfo implements Serializable {
    private static final Logger logger = Logger.getLogger(TargetInfo.class);

    public static final int PAIR_MODE_SILENT = 1;
    public static final int PAIR_MODE_FIRST_TIME = 2;

    /**
     * Passed as the timeout of each GET in CheckOnlineAndUpdateIP, so probing n joined addresses
     * can wait up to n times this.
     */
    private static final int PROBE_TIMEOUT = 3000;

    public enum TargetStatus {
        Online, NetworkUnreachable, ServerClosed
    }

    // several addresses may be joined by '|'; the probe keeps the one that answers
    private String ip;
    private String ssid;
    private int port;
    private String name;
    private String id;
    private String version;
    private String requiredPhoneVersion;
    private ScreenMirrorProto.ClientType type;
    /**
     * Stays PAIR_MODE_FIRST_TIME for targets built from QR text, UPnP, history or a bare ip until
     * a probe answer overwrites it with the receiver's pair_mode.
     */
    private int pairMode = PAIR_MODE_FIRST_TIME;
    private boolean paired;
    private boolean busy;
    private boolean supportFile;
    /**
     * supportCodec depends only on this proto info, not on the probe answer.
     */
    private ScreenMirrorProto.ClientInfo clientInfo;
    /**
     * Set only by a successful parse in setExtendTargetClientInfo; while it is null the album and
     * account getters return their defaults.
     */
    private ExtendClientInfo extendClientInfo;

    public TargetInfo() {
    }

    /**
     * Copies only what history keeps; ssid, requiredPhoneVersion, busy, pair mode and the probe
     * info keep their defaults until CheckOnlineAndUpdateIP runs.
     */
    public TargetInfo(DeviceHistoryInfo historyInfo) {
        this.id = historyInfo.getId();
        this.ip = historyInfo.getIp();
        this.name = historyInfo.getName();
        this.port = historyInfo.getPort();
        this.type = historyInfo.getType();
        this.version = historyInfo.getVersion();
        this.paired = historyInfo.getPaired();
        this.supportFile = historyInfo.isSupportFile();
    }

    /**
     * Parses the receiver's QR code, ...?1=ip&2=ssid&3=port&4=version&5=name&6=requiredPhoneVersion&7=type.
     * Returns null for any other text.
     */
    public static TargetInfo fromString(String text, Context context) {
        // Only the part after the first '?' is read, so text without one cannot carry the
        // parameters.
        if (TextUtils.isEmpty(text) || text.indexOf('?') < 0) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : text.substring(text.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pieces with no '=' or an empty key; a repeated key keeps its last
            // value, and values are taken as written, without URL decoding.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        TargetInfo info = new TargetInfo();
        info.ip = params.get("1");
        info.ssid = params.get("2");
        // A missing or non-numeric port becomes 0 through parseInt, which the check below rejects.
        info.port = parseInt(params.get("3"));
        info.version = params.get("4");
        info.name = params.get("5");
        info.requiredPhoneVersion = params.get("6");
        if (params.containsKey("7")) {
            // If forNumber has no constant for the number, type stays null and getClientType
            // reports UNRECOGNIZED.
            info.type = ScreenMirrorProto.ClientType.forNumber(parseInt(params.get("7")));
        }
        if (TextUtils.isEmpty(info.ip) || info.port <= 0) {
            return null;
        }
        return info;
    }

    /**
     * The USB start intent carries the receiver's QR URL as its data.
     */
    public static TargetInfo fromIntent(Intent intent, Context context) {
        if (intent == null || intent.getData() == null) {
            return null;
        }
        // Lets the USB path share the QR parser, including its null result for text it can't use.
        return fromString(intent.getData().toString(), context);
    }

    /**
     * From the output of the receiver's UPnP GetConnectionInfo action (tv/upnp/MirrorScreen).
     */
    public static TargetInfo fromUpnp(Map<String, ActionArgumentValue> outputMap, Context context) {
        if (outputMap == null) {
            return null;
        }
        // Unlike fromString, nothing is checked here: missing keys leave fields null and the port
        // 0, and any non-null map gives a non-null result.
        TargetInfo info = new TargetInfo();
        info.ip = upnpValue(outputMap, "Ip");
        info.ssid = upnpValue(outputMap, "Ssid");
        info.port = parseInt(upnpValue(outputMap, "Port"));
        info.name = upnpValue(outputMap, "Name");
        info.version = upnpValue(outputMap, "Version");
        info.requiredPhoneVersion = upnpValue(outputMap, "RequiredPhoneVersion");
        info.id = upnpValue(outputMap, "Id");
        String typeName = upnpValue(outputMap, "Type");
        try {
            // The type arrives as the constant's name rather than its number, hence valueOf; an
            // unknown name is logged and leaves type null.
            info.type = typeName == null ? null : ScreenMirrorProto.ClientType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            logger.warn("fromUpnp unknown type:" + typeName);
        }
        return info;
    }

    /**
     * Asks the receiver at ip:port for its info; null when it doesn't answer as a receiver.
     */
    public static TargetInfo getTargetInfoByIp(String ip, int port) {
        TargetInfo info = new TargetInfo();
        info.ip = ip;
        info.port = port;
        // Blocks while probing; e.g. for an ip of "a|b" it returns the target narrowed to
        // whichever address answered with code 0, or null if neither did.
        return info.CheckOnlineAndUpdateIP() == TargetStatus.Online ? info : null;
    }

    private static String upnpValue(Map<String, ActionArgumentValue> outputMap, String key) {
        ActionArgumentValue value = outputMap.get(key);
        // A missing key and a missing value both read as null, so callers check one case.
        return value == null || value.getValue() == null ? null : value.getValue().toString();
    }

    private static int parseInt(String text) {
        try {
            // trim tolerates surrounding spaces; null text throws inside the try and, like any
            // non-number, yields 0.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * GETs http://ip:port/ on each of the addresses and keeps the first whose answer has code 0,
     * taking the receiver's info from it. A receiver that answers with another code is
     * ServerClosed; no answer (refused, timeout, no network) is NetworkUnreachable.
     */
    public TargetStatus CheckOnlineAndUpdateIP() {
        // An empty ip cannot be probed and counts as unreachable, not closed.
        if (TextUtils.isEmpty(ip)) {
            return TargetStatus.NetworkUnreachable;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Device-Id", MirrorApplication.getInstance().getUuid());
        TargetStatus status = TargetStatus.NetworkUnreachable;
        // Addresses are tried in order, stopping at the first success. Example: for "a|b", if a
        // answers with code 1 and b does not answer, the result is ServerClosed, since status is
        // never set back to NetworkUnreachable.
        for (String address : ip.split("\\|")) {
            NetRequestResult response = NetRequestUtil.requestGetWithTimeout("http://" + address + ":" + port + "/", headers, 1, false, false, PROBE_TIMEOUT);
            if (response.netError == NetErrorType.Ok && response.serverResponse != null && response.serverResponse.code == 0) {
                // ip changes only on success, so later probes try just this address, while a
                // failed probe leaves the joined list intact.
                ip = address;
                setExtendTargetClientInfo(response.serverResponse.result);
                return TargetStatus.Online;
            }
            logger.info("CheckOnlineAndUpdateIP " + address + ":" + port + " " + response);
            // Something answered at the transport level but without code 0, so it counts as a
            // closed server rather than an unreachable one.
            if (response.netError == NetErrorType.Ok) {
                status = TargetStatus.ServerClosed;
            }
        }
        return status;
    }

    /**
     * Takes the receiver's info JSON (the "result" of its GET answer).
     */
    public void setExtendTargetClientInfo(String json) {
        ExtendClientInfo info;
        try {
            // Gson returns null for null or empty text; malformed JSON throws, and either way
            // every field keeps its value.
            info = new Gson().fromJson(json, ExtendClientInfo.class);
        } catch (Exception e) {
            logger.warn("setExtendTargetClientInfo parse failed:" + e);
            return;
        }
        if (info == null) {
            return;
        }
        extendClientInfo = info;
        // id, name and version change only when the answer carries them, so empty values don't
        // erase what QR, UPnP or history gave.
        if (!TextUtils.isEmpty(info.deviceId)) {
            id = info.deviceId;
        }
        if (!TextUtils.isEmpty(info.deviceName)) {
            try {
                // The name arrives URL-encoded; e.g. "Living%20Room" becomes "Living Room", and a
                // bad escape keeps the raw text.
                name = URLDecoder.decode(info.deviceName, "UTF-8");
            } catch (Exception e) {
                name = info.deviceName;
            }
        }
        if (!TextUtils.isEmpty(info.appVersion)) {
            version = info.appVersion;
        }
        // These fields are always overwritten: an omitted key gives 0, so pairMode becomes 0 and
        // the three flags false; only 1 means yes for the flags.
        type = ScreenMirrorProto.ClientType.forNumber(info.clientType);
        pairMode = info.pairMode;
        paired = info.isPaired == 1;
        busy = info.isBusy == 1;
        supportFile = info.fileFeature == 1;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public String getRequiredPhoneVersion() {
        return requiredPhoneVersion;
    }

    /** Like the proto's own getter: a type not (yet) known reads as UNRECOGNIZED. */
    public ScreenMirrorProto.ClientType getClientType() {
        // Gives callers a non-null value to switch on; getType returns the raw field, which may be
        // null.
        return type == null ? ScreenMirrorProto.ClientType.UNRECOGNIZED : type;
    }

    public ScreenMirrorProto.ClientType getType() {
        return type;
    }

    public void setType(int type) {
        this.type = ScreenMirrorProto.ClientType.forNumber(type);
    }

    public ScreenMirrorProto.ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ScreenMirrorProto.ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public boolean supportCodec() {
        // True only when proto info is set and does not report NotSupportCodec.
        return clientInfo != null && !clientInfo.getNotSupportCodec();
    }

    public int getPairMode() {
        return pairMode;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isBusy() {
        return busy;
    }

    public String[] getAlbumFeatures() {
        return extendClientInfo == null ? null : extendClientInfo.getAlbumFeatures();
    }

    public int getAlbumServicePort() {
        // Before a successful probe the default album port, 1999, is used.
        return extendClientInfo == null ? ClientInfo.DEFAULT_ALBUM_PORT : extendClientInfo.getAlbumServicePort();
    }

    public boolean isSupportVideoOnAlbum() {
        return extendClientInfo != null && extendClientInfo.isSupportVideoOnAlbum();
    }

    public boolean isSupportBusiness() {
        return extendClientInfo != null && extendClientInfo.isSupportBusiness();
    }

    public boolean isSupportCloud() {
        // Reads the albumFeatures field directly and matches only the exact text "cloud".
        if (extendClientInfo != null && extendClientInfo.albumFeatures != null) {
            for (String feature : extendClientInfo.albumFeatures) {
                if ("cloud".equals(feature)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSupportSendFiles() {
        return supportFile;
    }

    public ActivatedAccountInfo getActivatedAccountInfo() {
        // Null both before a probe and when the receiver sent no activated_account.
        return extendClientInfo == null ? null : extendClientInfo.activatedAccount;
    }

    @Override
    public String toString() {
        // ssid, file support and both client infos are not printed.
        return "TargetInfo{" +
                "ip='" + ip + '\'' +
                ", port=" + port +
                ", name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", type=" + type +
                ", version='" + version + '\'' +
                ", requiredPhoneVersion='" + requiredPhoneVersion + '\'' +
                ", pairMode=" + pairMode +
                ", paired=" + paired +
                ", busy=" + busy +
                '}';
    }
}
