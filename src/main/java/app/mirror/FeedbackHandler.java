/*
 * Builds a Feedback package answering a given request id. Each constructor picks the feedback type
 * from what it is given, and the resulting FeedbackEntity becomes the payload that the base class
 * wraps under its own new id. Through NoOpHandler it expects no reply and ignores feedback and
 * errors.
 */
package app.mirror;

import android.util.Pair;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.util.CommonUtils;

public class FeedbackHandler extends NoOpHandler {
    private PackageProto.FeedbackEntity feedback;

    public FeedbackHandler(ByteString requestId) {
        // Plain acknowledgement: type Received, no result, error Ok.
        this(requestId, PackageProto.FeedbackType.Received, null, PackageProto.FeedbackError.Ok);
    }

    public FeedbackHandler(ByteString requestId, PackageProto.FeedbackError error) {
        // Ok maps to Received and any other error maps to Refuse; for example, a non-Ok error
        // gives a Refuse feedback carrying that error.
        this(requestId, error == PackageProto.FeedbackError.Ok ? PackageProto.FeedbackType.Received : PackageProto.FeedbackType.Refuse, null, error);
    }

    public FeedbackHandler(ByteString requestId, byte[] result) {
        // Supplying result bytes makes the type Data, with error Ok.
        this(requestId, PackageProto.FeedbackType.Data, result, PackageProto.FeedbackError.Ok);
    }

    /**
     * This form sets a message and leaves both result and error unset.
     */
    public FeedbackHandler(ByteString requestId, PackageProto.FeedbackType type, String message) {
        PackageProto.FeedbackEntity.Builder builder = PackageProto.FeedbackEntity.newBuilder();
        builder.setType(type);
        // Protobuf string setters reject null, so message must not be null.
        builder.setMessage(message);
        builder.setRequestId(requestId);
        feedback = builder.build();
    }

    public FeedbackHandler(ByteString requestId, PackageProto.FeedbackType type, byte[] result, PackageProto.FeedbackError error) {
        PackageProto.FeedbackEntity.Builder builder = PackageProto.FeedbackEntity.newBuilder();
        builder.setType(type);
        // A null or empty result leaves the field unset rather than storing empty bytes.
        if (result != null && result.length > 0)
            builder.setResult(ByteString.copyFrom(result));
        builder.setError(error);
        builder.setRequestId(requestId);
        feedback = builder.build();
    }

    @Override
    protected Pair<PackageProto.EntityType, com.google.protobuf.GeneratedMessageV3> createPayload() {
        return new Pair<PackageProto.EntityType, com.google.protobuf.GeneratedMessageV3>(PackageProto.EntityType.Feedback, feedback);
    }

    @Override
    public String toString() {
        // The base text already ends with a newline, so the request id follows on its own line.
        return super.toString() + "request id" + CommonUtils.bytesToUuid(feedback.getRequestId().toByteArray());
    }
}
