package app.file;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;

/**
 * Adds nothing to SimpleResource; it only passes the File to its constructor.
 */
public class FileResource extends SimpleResource {
    public FileResource(File file) {
        super(file);
    }
}
