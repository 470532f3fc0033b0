package app.http;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

import app.callback.DataListener;
import app.callback.EndListener;
import app.promise.Promise;
import app.promise.SettablePromise;

public class BodyReader {

    /**
     * Accumulates every chunk into one buffer. It resolves with that buffer when the emitter ends
     * cleanly and fails with the end exception otherwise.
     */
    public Promise<ByteBufferList> readBody(final DataEmitter emitter) {
        final ByteBufferList buffer = new ByteBufferList();
        final SettablePromise<ByteBufferList> future = new SettablePromise<ByteBufferList>() {
            @Override
            protected void onCancelled() {
                // Cancelling the promise closes the emitter so no more data is delivered.
                emitter.close();
            }
        };
        emitter.setDataCallback(new DataListener() {
            @Override
            public void onData(DataEmitter emitter, ByteBufferList bb) {
                // Appends each incoming chunk to the accumulated buffer.
                bb.get(buffer);
            }
        });
        emitter.setEndCallback(new EndListener() {
            @Override
            public void onEnd(Exception ex) {
                if (ex != null) {
                    future.setError(ex);
                    return;
                }
                try {
                    future.setResult(buffer);
                } catch (Exception e) {
                    future.setError(e);
                }
            }
        });
        return future;
    }
}
