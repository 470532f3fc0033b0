/*
 * Supplies the codec set for obtaining a File from an InputStream source. The stream side is
 * handled by an InputStreamEncoder, results need no encoding, and decoding straight from a stream
 * always throws. A File can therefore only come out through the cache decoder, which wraps the
 * cached File unchanged.
 */
package app.file;

import app.codec.DataEncoder;
import app.codec.Decoder;
import app.codec.ResultEncoder;
import app.engine.ResourceHolder;
import app.io.InputStreamEncoder;
import app.provider.CodecProvider;
import app.resource.NoOpResultEncoder;

import java.io.File;
import java.io.InputStream;

/**
 * Provides the encoders and decoders used to obtain a {@link File} from an {@link InputStream} source.
 */
public class FileCodecs implements CodecProvider<InputStream, File> {

    /**
     * Holds no state, so one static instance serves every provider.
     */
    private static final UnsupportedDecoder UNSUPPORTED_DECODER = new UnsupportedDecoder();
    private final Decoder<File, File> fileModelLoader = new FileModelLoader();
    private final DataEncoder<InputStream> sourceEncoder = new InputStreamEncoder();


    @Override
    public DataEncoder<InputStream> getSourceEncoder() {
        return sourceEncoder;
    }

    @Override
    public ResultEncoder<File> getResultEncoder() {
        return NoOpResultEncoder.get();
    }

    @Override
    public Decoder<InputStream, File> getSourceDecoder() {
        // Every source decode request lands in this decoder.
        return UNSUPPORTED_DECODER;
    }

    @Override
    public Decoder<File, File> getCacheDecoder() {
        // Width and height play no part here: the cached File is returned wrapped as it is.
        return fileModelLoader;
    }

    private static class UnsupportedDecoder implements Decoder<InputStream, File> {

        @Override
        public ResourceHolder<File> decode(InputStream source, int width, int height) {
            // An Error rather than an Exception, so handlers that catch Exception do not intercept
            // it.
            throw new Error(
                    "You cannot decode a File from an InputStream by default, try either"
                            + " #diskCacheStratey(DiskCacheStrategy.SOURCE) to avoid this call or #decoder(ResourceDecoder)"
                            + " to replace this Decoder");
        }

        @Override
        public String getId() {
            return "";
        }
    }
}
