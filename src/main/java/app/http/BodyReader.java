/*
 * Collects every byte a DataEmitter sends into one ByteBufferList and completes a promise with it
 * when the emitter ends, or fails the promise with the end error.
 */
package app.http;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import app.promise.Promise;
import app.promise.SimpleFuture;

public class BodyReader {

    /**
     * Replaces the emitter's data and end callbacks, so any callbacks set before stop receiving;
     * use it once per emitter.
     */
    public Promise<ByteBufferList> readBody(final DataEmitter emitter) {
        final ByteBufferList buffer = new ByteBufferList();
        final SimpleFuture<ByteBufferList> future = new SimpleFuture<ByteBufferList>() {
            @Override
            protected void onCancelled() {
                // Cancelling the promise closes the emitter, so no more data or end callbacks feed
                // the buffer.
                emitter.close();
            }
        };
        emitter.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                // Drains each chunk into the one shared buffer, so the completed result holds the
                // whole body in arrival order.
                bb.get(buffer);
            }
        });
        emitter.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                // An end with an error fails the promise, and the partial buffer is dropped.
                if (ex != null) {
                    future.setException(ex);
                    return;
                }
                try {
                    future.setComplete(buffer);
                } catch (Exception e) {
                    future.setException(e);
                }
            }
        });
        return future;
    }
}
