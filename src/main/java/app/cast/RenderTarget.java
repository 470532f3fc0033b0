/*
 * Basic identity and control shared by every stored render target.
 */
package app.cast;

public interface RenderTarget {
    String getAddress();
    boolean canSeek();
    void setMuted(boolean muted);
    String getId();
    String getName();
}
