package app.http;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

import app.promise.Promise;

import java.nio.charset.Charset;

public class StringBodyReader {
    Charset charset;

    public Promise<String> readString(final DataEmitter emitter) {
        final String contentType = emitter.charset();
        final BodyReader bodyReader = new BodyReader();

        return bodyReader.readBody(emitter).map(bb -> decodeString(contentType, bb));
    }

    private String decodeString(String contentType, ByteBufferList bb) throws Exception {
        // An explicitly set charset takes precedence over the one the emitter reports.
        Charset use = charset;
        if (use == null && contentType != null) {
            // Charset.forName throws for an illegal or unsupported charset name.
            use = Charset.forName(contentType);
        }
        return bb.readString(use);
    }
}
