package app.httpbody;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.Multimap;

public class ResponseHeadersBody implements RequestBody {
    private Multimap headers;

    @Override
    public void writeTo(DataEmitter connection, final CompletedCallback callback) {
        final ByteBufferList receivedData = new ByteBufferList();

        // Each chunk the connection delivers is moved into receivedData. The completion callback
        // below reads the text from receivedData.
        connection.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter connection, ByteBufferList s) {
                s.get(receivedData);
            }
        });

        // Nothing is written directly here. The work happens through the two hooks registered on
        // the connection.
        connection.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {
                // A connection error and a parse error reach callback.onCompleted the same way, and
                // the callback is called once either way.
                try {
                    if (e != null) {
                        throw e;
                    }

                    headers = Multimap.parseUrlEncoded(receivedData.readString());
                } catch (Exception ex) {
                    callback.onCompleted(ex);
                    return;
                }

                callback.onCompleted(null);
            }
        });


    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
