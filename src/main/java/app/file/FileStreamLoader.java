package app.file;

import app.codec.Decoder;
import app.engine.ResourceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A simple {@link Decoder} that can load content of a {@link java.io.File}.
 *
 * @param <T> The type of resource the {@link InputStream} returned from the {@link java.io.File}
 *            will be decoded into.
 */
public class FileStreamLoader<T> implements Decoder<File, T> {
    /**
     * Shared by every loader built without an explicit opener, since it holds no state.
     */
    private static final FileOpener DEFAULT_OPENER = new FileOpener();

    private Decoder<InputStream, T> decoder;
    private final FileOpener opener;

    public FileStreamLoader(Decoder<InputStream, T> decoder) {
        this(decoder, DEFAULT_OPENER);
    }

    @Override
    public ResourceHolder<T> decode(final File file, int width, int height)
            throws IOException {
        InputStream is = null;

        // The stream is closed whether decoding returns or throws, so the decoder must finish
        // reading before it returns.
        try {
            is = opener.open(file);
            return decoder.decode(is, width, height);
        } finally {
            if (is != null) {
                // A failure on close is swallowed so it cannot replace the decoded result or the
                // exception already in flight.
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignored.
                }
            }
        }
    }

    @Override
    public String getId() {
        return "";
    }

    /**
     * Opens an {@link InputStream} for a given {@link File}.
     */
    static class FileOpener {

        public InputStream open(File file) throws FileNotFoundException {
            return new FileInputStream(file);
        }
    }

    /**
     * Package-private so another opener can be supplied.
     */
    FileStreamLoader(Decoder<InputStream, T> decoder,
                     FileOpener opener) {
        this.decoder = decoder;
        this.opener = opener;
    }
}
