/*
 * Wraps a File so decoders can return it as a resource holder.
 */
package app.file;

import app.resource.ValueHolder;

import java.io.File;

public class FileDataFetcher extends ValueHolder<File> {


    public FileDataFetcher(File model) {
        super(model);
    }


}
