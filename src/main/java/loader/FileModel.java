package loader;

import java.io.File;

/** A local image file as a load source; Glide's File loaders take it. */
public class FileModel extends File {
    public FileModel(File file) {
        super(file.getPath());
    }
}
