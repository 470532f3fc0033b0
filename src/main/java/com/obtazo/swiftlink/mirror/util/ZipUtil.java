/*
 * Writes the given files and directory trees into one zip archive, recursing through directories
 * and streaming each file into its own entry.
 */
package com.obtazo.swiftlink.mirror.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Adds a file, or a directory tree recursively, under the prefix folderPath; top-level items get no
     * prefix.
     */
    private static void addToZip(File source, ZipOutputStream zipStream, String folderPath) throws FileNotFoundException, IOException {
        String entryName = folderPath + source.getName();
        // Top-level items are named by their own name, and nested ones get the parent path and a
        // separator, e.g. a folder "logs" holding "a.txt" gives the entry "logs/a.txt" on Android.
        if (folderPath.trim().length() != 0)
            entryName = folderPath + File.separator + source.getName();
        // Directories get no entry of their own, so an empty directory leaves nothing in the
        // archive.
        if (source.isDirectory()) {
            for (File file : source.listFiles()) {
                addToZip(file, zipStream, entryName);
            }
        } else  //如果是文件，就将其写到该Stream中
        {
            final int bufferSize = 1024 * 1024;
            int byteCount = 0;
            byte[] data = new byte[bufferSize];//设置读取数据缓存大小
            InputStream is = new BufferedInputStream(new FileInputStream(source), bufferSize);
            try {
                zipStream.putNextEntry(new ZipEntry(entryName));
                while ((byteCount = is.read(data)) != -1) {//将源文件写到ZIP文件中
                    zipStream.write(data, 0, byteCount);
                }
            } finally {
                // The input file is closed even when a read or write fails.
                is.close();
            }
            zipStream.flush();
            zipStream.closeEntry();
        }
    }

    public static void zipFiles(File[] files, File zipFile) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1024 * 1024));
        try {
            for (File file : files) {
                // Null, missing and zero-length items are skipped without error.
                if (file == null || !file.exists() || file.length() <= 0)
                    continue;
                addToZip(file, zos, "");
            }
        } finally {
            // Closing finishes the archive by writing its central directory; without it the zip
            // would be unreadable.
            zos.close();
        }
    }
}
