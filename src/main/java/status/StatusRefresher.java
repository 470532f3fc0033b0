package status;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.Account.accountBody.VerifyBodyEncrypt;

import auth.MirrorVerifier;
import events.DeviceType;

/**
 * Keeps whether a mirroring licence check of a target is under way. verify asks the account
 * server through AccountManager, whose answer arrives as a VerifyEvent; refresh ends the check.
 */
public class StatusRefresher {
    private static final StatusRefresher instance = new StatusRefresher();

    private volatile boolean verifying = false;

    public static StatusRefresher getInstance() {
        return instance;
    }

    public void verify(Activity activity, FragmentManager fragmentManager, boolean showLoading, boolean showResult,
                       MirrorVerifier.Callback callback, int clientType, String targetId) {
        verifying = true;
        AccountManager.getInstance().verifyTargetDevice(new VerifyBodyEncrypt(targetId), DeviceType.Mirroring);
    }

    public boolean isVerifying() {
        return verifying;
    }

    public void refresh() {
        verifying = false;
    }
}
