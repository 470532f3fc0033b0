package app.file;

import app.codec.Decoder;
import app.engine.ResourceHolder;

import java.io.File;

/**
 * Decodes a {@link File} into a resource that wraps that same {@link File}.
 */
public class FileModelLoader implements Decoder<File, File> {


    /**
     * Ignores width and height; the resource holds the same File instance it was given.
     */
    @Override
    public ResourceHolder<File> decode(final File model, int width, int height) {
        return new FileDataFetcher(model);
    }

    @Override
    public String getId() {
        return "";
    }
}
