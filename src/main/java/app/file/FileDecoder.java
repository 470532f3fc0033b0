/*
 * Glide decoder that accepts every File source and wraps it unchanged in a FileResource, ignoring
 * the requested width, height and options without reading the file's contents.
 */
package app.file;

import java.io.File;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

public class FileDecoder implements ResourceDecoder {
    @Override
    public Resource decode(Object source, int width, int height, Options options) {
        return decodeFile((File) source, width, height, options);
    }

    @Override
    public boolean handles(Object source, Options options) {
        return handlesFile((File) source, options);
    }

    public Resource decodeFile(File file, int width, int height, Options options) {
        return new FileResource(file);
    }

    public boolean handlesFile(File file, Options options) {
        return true;
    }
}
