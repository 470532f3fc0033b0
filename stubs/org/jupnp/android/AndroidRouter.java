/*
 * Stand-in for cling's Android module (org.fourthline.cling.android.AndroidRouter): the router of the
 * UPnP service that AndroidUpnpServiceImpl runs, on jupnp's plain RouterImpl.
 */
package org.jupnp.android;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
        super(configuration, protocolFactory);
    }
}
