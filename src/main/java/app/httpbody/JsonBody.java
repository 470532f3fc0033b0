package app.httpbody;

import app.async.ConnectionState;
import app.async.callback.ClientManager;
import app.async.future.ResponseCallback;
import app.async.parser.JsonRequest;

import org.json.JSONObject;

public class JsonBody implements RequestBody {

    JSONObject json;

    public JsonBody() {

    }

    public JsonBody(JSONObject json) {
        this();
        this.json = json;
    }

    /**
     * This fills json from the response parsed by JsonRequest and replaces any JSON passed to the
     * constructor. It then reports completion.
     */
    @Override
    public void writeTo(ConnectionState connection, final ClientManager callback) {
        JsonRequest jsonRequest = new JsonRequest();

        ResponseCallback<JSONObject> f = new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(Exception e, JSONObject json) {
                handleJson(e, json);
            }

            public void handleJson(Exception e, JSONObject json){
                // Overwritten on every result, failed ones included, before the callback runs.
                JsonBody.this.json = json;
                callback.onComplete(e);
            }
        };
        jsonRequest.send(connection).fetch(f);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
