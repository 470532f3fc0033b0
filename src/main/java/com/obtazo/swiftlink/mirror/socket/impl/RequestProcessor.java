/*
 * Contract for an outgoing request: it supplies its protobuf package, says whether a reply is
 * expected, and matches reply ids. It also takes the feedback result and returns a processor, or
 * null, from onFailed.
 */
package com.obtazo.swiftlink.mirror.socket.impl;

import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.socket.SocketError;

public interface RequestProcessor {

    boolean needResponse();

    boolean isCorrespondingResponse(byte[] requestId);

    RequestProcessor onFailed(SocketError error);

    GeneratedMessageV3 getPackageEntity();

    void onResult(PackageProto.FeedbackEntity feedbackEntity);
}
