/*
 * Turns the result of a port query into a ResultCallback notification through the owning
 * DlnaManager. It logs and reports the port on success, and on failure it reports an ActionResult
 * built from the invocation's exception.
 */
package dlna;

import action.ActionResult;
import action.ResultCallback;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;


class PortActionCallback extends DlnaManager.GetPortCallback {

    final ResultCallback callback;
    final DlnaManager outer;


    @Override
    public void onPortResult(ActionInvocation invocation, int port, String servicePath) {

        outer.log.info("get port success the port : " + port);

        // servicePath is not passed on; only the port reaches the callback.
        outer.notifyResultWithData(callback,
                true,
                ActionResult.Ok,
                port);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse response, String errorMSG) {
        outer.log.error("get port fail ");

        outer.notifyResult(callback,
                false,
                ActionResult.fromException(invocation.getFailure()));
    }

    PortActionCallback(DlnaManager dlnaManager, Service service, String actionName, ResultCallback callback) {

        // The DlnaManager instance qualifies the call because GetPortCallback is an inner class
        // that needs an enclosing instance.
        dlnaManager.super(service, actionName);

        this.outer = dlnaManager;
        this.callback = callback;

    }
}
