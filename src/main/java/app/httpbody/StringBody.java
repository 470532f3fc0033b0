/*
 * Reads the whole connection as a String through StringParser and keeps it in content. toString
 * returns that text, which is null until writeTo has completed.
 */
package app.httpbody;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.parser.StringParser;

public class StringBody implements RequestBody {
    String content;

    @Override
    public void writeTo(DataEmitter connection, final CompletedCallback callback) {
        StringParser parser =  new StringParser();

        FutureCallback<String> f = new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String s) {
                handleString(e, s);
            }

            public void handleString(Exception e, String s) {
                // Stored before the caller's callback runs, so that callback can already read the
                // text through toString.
                StringBody.this.content = s;
                callback.onCompleted(e);
            }
        };

        parser.parse(connection).setCallback(f);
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
