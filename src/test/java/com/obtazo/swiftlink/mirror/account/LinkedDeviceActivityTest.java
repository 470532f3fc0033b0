/*
 * Logs in through AccountManager with a fixed code and waits for the account info from the server
 * AccountRig runs for the class. It then opens LinkedDeviceActivity and checks its device list.
 * The list must hold exactly one row, named with this phone's device name and with the
 * current-device label visible.
 */
package com.obtazo.swiftlink.mirror.account;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.Account.accountBody.LoginBody;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.LinkedDeviceActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Linked devices: the screen lists the account's devices from the account server and marks this phone. */
@RunWith(RobolectricTestRunner.class)
public class LinkedDeviceActivityTest {

    @BeforeClass
    public static void up() throws Exception {
        AccountRig.up();
    }

    @AfterClass
    public static void down() {
        AccountRig.down();
    }

    @Test
    public void listsTheAccountsDevicesAndMarksThisPhone() throws Exception {
        MirrorApplication.getInstance().initApp();
        // Login completes asynchronously. Waiting for non-null account info means the screen opens
        // with an account already signed in.
        AccountManager.getInstance().login(new LoginBody("wx-code-linked"));
        AccountRig.waitFor(() -> AccountManager.getInstance().getAccountInfo() != null);
        LinkedDeviceActivity activity = Robolectric.buildActivity(LinkedDeviceActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The list fills only after its own fetch, so the count is polled. The list is then
        // measured at 1000 by 2000 so row 0 gets a view holder to inspect.
        AccountRig.waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(MirrorApplication.getInstance().getDeviceName(), ((TextView) row.findViewById(R.id.device_name_text)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.current_device_text_view).getVisibility());
    }
}
