/*
 * Reads the whole body through BodyReader and decodes the bytes into a string, preferring the
 * charset field over the charset the emitter reports.
 */
package app.http;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

import app.promise.Promise;

import java.nio.charset.Charset;

public class StringBodyReader {
    /**
     * Null by default; when set, it overrides the emitter's charset for every read.
     */
    Charset charset;

    public Promise<String> readString(final DataEmitter emitter) {
        // Read before the body, so the charset the emitter reports at the start is the one used.
        final String charsetName = emitter.charset();
        final BodyReader bodyReader = new BodyReader();

        return bodyReader.readBody(emitter).map(bb -> decodeString(charsetName, bb));
    }

    private String decodeString(String charsetName, ByteBufferList bb) throws Exception {
        Charset decodeCharset = charset;
        if (decodeCharset == null && charsetName != null) {
            decodeCharset = Charset.forName(charsetName);
        }
        return bb.readString(decodeCharset);
    }
}
