package dlna;

import com.obtazo.lib.dlna.entity.DLNAError;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;

import callback.ActionCallback2;

class BooleanActionCallback extends DlnaManager.PairDeviceCallback{
    final ActionCallback2 callback;
    final DlnaManager outer;

    BooleanActionCallback(DlnaManager dlnaManager,Service service, String actionName, String deviceKey, ActionCallback2 callback) {

        // Qualified superclass call: the inner base class needs the enclosing DlnaManager, which
        // is also kept for reporting results.
        dlnaManager.super(service, actionName, deviceKey);

        this.outer = dlnaManager;
        this.callback = callback;
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse response, String errorMSG) {
        // Failure reports false with the error mapped from the invocation's failure.
        outer.reportStatus(callback,
                false,
                DLNAError.fromActionException(invocation.getFailure()));
    }

    @Override
    public void received(ActionInvocation actionInvocation, boolean flag) {

        // Success passes the device's boolean through with Ok.
        outer.reportResult(callback,
                true,
                DLNAError.Ok,
                flag);
    }
}
