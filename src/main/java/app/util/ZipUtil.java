/*
 * Writes files and directory trees into one zip archive. zipFiles opens a single ZipOutputStream
 * on the target file and passes each existing source whose length() is above zero to addToZip.
 * addToZip recurses through directories and copies each regular file into its own entry, named by
 * its path below the source's parent. Directories add no entries of their own, so an empty
 * directory leaves nothing in the archive.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class ZipUtil {
    // 递归压缩方法
    private static void addToZip(File file, ZipOutputStream zip, String dir) throws IOException {
        // 压缩包内文件名定义
        String entryName = dir + (dir.trim().length() == 0 ? "" : File.separator) + file.getName();
        if (!file.isDirectory()) {
            // 文件
            byte[] buff = new byte[1048576];
            int len = 0;
            // 文件输入流
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file), buff.length);
            ZipEntry entry = new ZipEntry(entryName);
            // Each file gets a new entry before its bytes are written, and the entry is closed
            // once all its bytes are in.
            zip.putNextEntry(entry);
            // 从输入流读取文件字节写入到压缩包中
            while ((len = fis.read(buff)) != -1) {
                zip.write(buff, 0, len);
            }
            fis.close();
            zip.flush();
            zip.closeEntry();
        } else {
            // 文件夹
            // 列出文件夹下所有文件
            File[] files = file.listFiles();
            // Each child is passed the current entry name as its directory, so its nesting is kept
            // in the entry path.
            for (File f : files) {
                // 递归压缩下一级目录
                addToZip(f, zip, entryName);
            }
        }
    }

    /*
     * 压缩文件或文件夹
     */
    public static void zipFiles(File[] files, File zipFile) throws IOException {
        // 压缩包输出流
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1048576));
        for (File sourcePath : files) {
            if (sourcePath != null && sourcePath.exists()) {
                // Sources whose length() is zero, such as empty files, are skipped and get no
                // entry.
                if (sourcePath.length() > 0) {
                    addToZip(sourcePath, zip, "");
                }
            }
        }
        // Closing the stream finishes the archive and closes the underlying file.
        zip.close();
    }
}
