/*
 * Hands a media node to a render device. A source gets its device, manager and play callback, then
 * reports the node's duration and starts mirroring it.
 */
package com.obtazo.swiftlink.mirror.dlna;

import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;

import org.jupnp.model.meta.Device;

public interface IRenderSource {
    void setPlayCallback(UpnpRender.PlayCallback callback);
    long getMetaDataDuration(MediaNode node);
    void setMirror(MediaNode node);
    void setDLNAManager(DLNAManager manager);
    void setDevice(Device device);
}
