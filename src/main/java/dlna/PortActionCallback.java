package dlna;

import com.obtazo.lib.dlna.entity.DLNAError;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;

import callback.ActionCallback2;

/**
 * Same pattern as BooleanActionCallback, but it reports the port; servicePath is not forwarded.
 */
class PortActionCallback extends DlnaManager.GetPortCallback {

    final ActionCallback2 callback;
    final DlnaManager outer;


    @Override
    public void onPortResult(ActionInvocation invocation, int port, String servicePath) {

        outer.logger.info("get port success the port : " + port);

        outer.reportResult(callback,
                true,
                DLNAError.Ok,
                port);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse response, String errorMSG) {
        outer.logger.error("get port fail ");

        // Failure reports false with the error mapped from the invocation's failure.
        outer.reportStatus(callback,
                false,
                DLNAError.fromActionException(invocation.getFailure()));
    }

    PortActionCallback(DlnaManager dlnaManager, Service service, String actionName, ActionCallback2 callback) {

        // Qualified superclass call that needs the enclosing DlnaManager; no device key is passed
        // for this action.
        dlnaManager.super(service, actionName);

        this.outer = dlnaManager;
        this.callback = callback;

    }
}
