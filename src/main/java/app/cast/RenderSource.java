/*
 * What a UPnP renderer loads media through: a callback, a load call, and a duration lookup per
 * item.
 */
package app.cast;

import app.remote.MediaNode;

public interface RenderSource {
    void setListener(UpnpRenderer.PlayCallback listener);
    void load(MediaNode item);
    long getDuration(MediaNode item);
}
