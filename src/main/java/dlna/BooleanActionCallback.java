/*
 * Adapts the reply to a pairing action into a ResultCallback notification through the owning
 * DlnaManager: a failure reports an ActionResult built from the invocation's exception, and a
 * success reports Ok with the returned boolean.
 */
package dlna;

import action.ActionResult;
import action.ResultCallback;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;


class BooleanActionCallback extends DlnaManager.PairDeviceCallback{
    final ResultCallback callback;
    final DlnaManager outer;

    BooleanActionCallback(DlnaManager dlnaManager,Service service, String actionName, String deviceKey, ResultCallback callback) {

        // The qualified super call is required because PairDeviceCallback is an inner class of
        // DlnaManager and needs an enclosing instance.
        dlnaManager.super(service, actionName, deviceKey);

        this.outer = dlnaManager;
        this.callback = callback;
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse response, String errorMSG) {
        outer.notifyResult(callback,
                false,
                ActionResult.fromException(invocation.getFailure()));
    }

    @Override
    public void received(ActionInvocation actionInvocation, boolean flag) {

        outer.notifyResultWithData(callback,
                true,
                ActionResult.Ok,
                flag);
    }
}
