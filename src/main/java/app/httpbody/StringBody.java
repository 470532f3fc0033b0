package app.httpbody;

import app.async.ConnectionState;
import app.async.callback.ClientManager;
import app.async.future.ResponseCallback;
import app.async.parser.StringRequest;

/**
 * content stays null until the fetch in writeTo completes, so toString returns null before then.
 */
public class StringBody implements RequestBody {
    String content;

    @Override
    public void writeTo(ConnectionState connection, final ClientManager callback) {
        StringRequest stringRequest =  new StringRequest();

        ResponseCallback<String> f = new ResponseCallback<String>() {
            @Override
            public void onResult(Exception e, String s) {
                handleString(e, s);
            }

            public void handleString(Exception e, String s) {
                // Stored before the callback fires, so the callback can already read it through
                // toString.
                StringBody.this.content = s;
                callback.onComplete(e);
            }
        };

        stringRequest.send(connection).fetch(f);
    }

    @Override
    public String toString() {
        return content;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
