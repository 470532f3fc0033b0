package app.file;

import A1.m_2;

import java.io.File;

/**
 * Adds nothing to m_2; it only passes the File to its constructor.
 */
public class FileResource extends m_2 {
    public FileResource(File file) {
        super(file);
    }
}
