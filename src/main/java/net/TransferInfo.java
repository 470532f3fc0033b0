/*
 * Mutable holder for two path or URL strings and two byte counts.
 */
package net;

public class TransferInfo {
    public String localPath;
    public String remoteUrl;
    public long totalBytes;
    public long downloadedBytes;
}
