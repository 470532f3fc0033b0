/*
 * Base for fire-and-forget packages: it reports that no reply is expected and ignores any feedback
 * or socket error.
 */
package app.mirror;

import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.socket.SocketError;

public abstract class NoOpHandler extends BasePackageHandler {
    @Override
    public boolean expectsReply() {
        return false;
    }

    @Override
    public void onFeedback(PackageProto.FeedbackEntity feedback) {

    }

    @Override
    public void onError(SocketError error) {

    }
}
