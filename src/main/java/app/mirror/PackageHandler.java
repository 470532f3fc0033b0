/*
 * Contract for an outgoing package: it supplies its message, matches reply ids, takes feedback or
 * errors, and tells whether a reply is expected.
 */
package app.mirror;

import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.socket.SocketError;

public interface PackageHandler {
    com.google.protobuf.GeneratedMessageV3 getMessage();

    boolean matchesId(byte[] id);

    void onFeedback(PackageProto.FeedbackEntity feedback);

    void onError(SocketError error);

    boolean expectsReply();
}
