/*
 * Pairs a file with a mutable selection flag; copy() returns a new wrapper with the same File
 * reference and flag, so toggling the copy leaves the original unchanged.
 */
package mediabrowser;

import java.io.File;

public class SelectableFile {
    private File file;
    private boolean selected;


    public SelectableFile(File file, boolean selected) {
        this.file = file;
        this.selected = selected;
    }

    public SelectableFile copy() {
        return new SelectableFile(file, selected);
    }


    public File getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
