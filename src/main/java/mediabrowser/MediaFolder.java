/*
 * Serializable holder for a folder's display name, its directory and an optional cover file;
 * queryMediaFiles treats a null directory as "no folder filter".
 */
package mediabrowser;

import java.io.File;
import java.io.Serializable;

public class MediaFolder implements Serializable {

    public File directory;
    public String name;
    public File coverFile;

    public MediaFolder(String name, File directory) {
        this.name = name;
        this.directory = directory;
    }

    public MediaFolder(String name, File directory, File coverFile) {
        this(name, directory);
        this.coverFile = coverFile;
    }
}
