/*
 * Builds a feedback reply that refers to a received request's id and carries a type, optional
 * result bytes and an error code; it expects no response of its own. The FeedbackEntity is built
 * once in the constructor. It is handed to the base class as Feedback content, which wraps it in
 * an outer package with its own new id.
 */
package com.obtazo.swiftlink.mirror.socket.impl;

import android.util.Pair;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.util.AppUtil;

public class FeedbackRequestProcessor extends NoResponseRequestProcessor {
    /**
     * A separate field from the base class's mPackageEntity: this one holds the inner feedback
     * message, the base one the outer package.
     */
    private PackageProto.FeedbackEntity mPackageEntity;

    public FeedbackRequestProcessor(ByteString requestId) {
        this(requestId, PackageProto.FeedbackType.Received, null, PackageProto.FeedbackError.Ok);
    }

    public FeedbackRequestProcessor(ByteString requestId, byte[] data) {
        this(requestId, PackageProto.FeedbackType.Data, data, PackageProto.FeedbackError.Ok);
    }

    public FeedbackRequestProcessor(ByteString requestId, PackageProto.FeedbackError error) {
        // Ok maps to the Received type and any other error to Refuse, with no result bytes.
        this(requestId, error == PackageProto.FeedbackError.Ok ? PackageProto.FeedbackType.Received : PackageProto.FeedbackType.Refuse, null, error);
    }

    public FeedbackRequestProcessor(ByteString requestId, PackageProto.FeedbackType type, byte[] data, PackageProto.FeedbackError error) {
        PackageProto.FeedbackEntity.Builder builder = PackageProto.FeedbackEntity.newBuilder();
        builder.setType(type);
        // Null or empty data leaves the result field unset rather than setting an empty value.
        if (data != null && data.length > 0) {
            builder.setResult(ByteString.copyFrom(data));
        }
        builder.setError(error);
        builder.setRequestId(requestId);
        mPackageEntity = builder.build();
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> createContentEntity() {
        return new Pair<>(PackageProto.EntityType.Feedback, mPackageEntity);
    }

    @Override
    public String toString() {
        return super.toString() + "request id" + AppUtil.uuidFromBytes(mPackageEntity.getRequestId().toByteArray());
    }
}
