package app.file;

import java.io.File;

import s1.i_2;
import s1.k_2;

import u1.v_2;

/**
 * Accepts every File and wraps it unchanged; width, height and options are never read.
 */
public class FileDecoder implements k_2 {
    @Override
    public v_2 a(Object obj, int width, int height, i_2 options) {
        return decodeFile((File) obj, width, height, options);
    }

    @Override
    public boolean b(Object obj, i_2 options) {
        return handlesFile((File) obj, options);
    }

    public v_2 decodeFile(File file, int width, int height, i_2 options) {
        return new FileResource(file);
    }

    public boolean handlesFile(File file, i_2 options) {
        return true;
    }
}
