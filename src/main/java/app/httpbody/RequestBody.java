package app.httpbody;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;

public interface RequestBody {
    /**
     * Implementations finish by calling callback.onCompleted with the error, or with null on
     * success.
     */
    void writeTo(DataEmitter connection, final CompletedCallback callback) ;

    boolean isRepeatable();
}
