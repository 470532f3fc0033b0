/*
 * Reads a JSON object from a DataEmitter and keeps it in the json field, as a RequestBody
 * implementation. writeTo hands the connection to a JSONObjectParser. When the parse future
 * completes, the callback stores the parsed object first and then passes the exception, or null,
 * to the caller's callback.
 */
package app.httpbody;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.parser.JSONObjectParser;

import org.json.JSONObject;

public class JsonBody implements RequestBody {

    /**
     * Holds the constructor's object until writeTo completes, then the parser's result. It is
     * package-private, so other classes in app.httpbody read it directly.
     */
    JSONObject json;

    public JsonBody() {

    }

    public JsonBody(JSONObject json) {
        this();
        this.json = json;
    }

    /**
     * This fills json from the response parsed by JSONObjectParser and replaces any JSON passed to the
     * constructor. It then reports completion.
     */
    @Override
    public void writeTo(DataEmitter connection, final CompletedCallback callback) {
        JSONObjectParser parser = new JSONObjectParser();

        FutureCallback<JSONObject> f = new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject json) {
                handleJson(e, json);
            }

            public void handleJson(Exception e, JSONObject json){
                // Set before the caller's callback runs, so code in that callback already sees the
                // new value.
                JsonBody.this.json = json;
                callback.onCompleted(e);
            }
        };
        parser.parse(connection).setCallback(f);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
