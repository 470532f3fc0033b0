package app.message;

import com.obtazo.swiftlink.mirror.service.model.TVReceiverInfo;

import app.network.JsonUtil;

/**
 * Analytics message sent when the receiver's mirror connection breaks: the receiver info as JSON.
 */
public class DisconnectMessage {
    private final TVReceiverInfo info;

    public DisconnectMessage(TVReceiverInfo info) {
        this.info = info;
    }

    public String build() {
        return JsonUtil.toJson(info);
    }
}
