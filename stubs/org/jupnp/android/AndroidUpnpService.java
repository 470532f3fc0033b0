/*
 * Stand-in for cling's Android module (org.fourthline.cling.android.AndroidUpnpService), which no registry
 * serves; org.jupnp is the same API without it. The binder of AndroidUpnpServiceImpl implements this.
 */
package org.jupnp.android;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    UpnpService get();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
