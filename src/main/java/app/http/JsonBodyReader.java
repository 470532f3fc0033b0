/*
 * Reads the whole body as a string through StringBodyReader and parses it with JSONObject's string
 * constructor.
 */
package app.http;

import com.koushikdutta.async.DataEmitter;

import app.promise.Promise;

import org.json.JSONObject;

public class JsonBodyReader {

    public Promise<JSONObject> readJson(final DataEmitter emitter) {
        final StringBodyReader stringBodyReader = new StringBodyReader();

        return stringBodyReader.readString(emitter).map(JSONObject::new);
    }
}
