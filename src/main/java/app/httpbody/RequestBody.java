package app.httpbody;

import app.async.ConnectionState;
import app.async.callback.ClientManager;

public interface RequestBody {
    /**
     * Implementations finish by calling callback.onComplete with the error, or with null on
     * success.
     */
    void writeTo(ConnectionState connection, final ClientManager callback) ;

    boolean isRepeatable();
}
