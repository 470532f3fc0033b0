/*
 * Builds the device home list for a TargetInfo through ListAdapterFactory's presenter, clicks
 * every row and compares the function types the selection listener receives. clickAll hosts a bare
 * RecyclerView in a FragmentActivity and attaches the presenter. It lays the list out by hand so
 * every row has a view holder, then collects the types in row order.
 */
package com.obtazo.swiftlink.mirror.home;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import devicelist.DeviceListPresenter;
import devicelist.ListAdapterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A device's home lists only the functions the device offers and reports the chosen function type. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    private static List<Integer> clickAll(TargetInfo device) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        host.setContentView(list);
        List<Integer> picked = new ArrayList<>();
        DeviceListPresenter presenter = ListAdapterFactory.getInstance().createPresenter(list, host, device,
                new DeviceListPresenter.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int type) {
                        picked.add(type);
                    }
                });
        presenter.attach(host);
        // A fixed 1000 by 4000 layout gives every row a view holder, since Robolectric lays out
        // nothing by itself.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // Clicks run in adapter order, so the returned list follows the row order.
        for (int i = 0; i < presenter.getItemCount(); i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        return picked;
    }

    @Test
    public void deviceHomeListsOnlyOfferedFunctions() {
        // A default TargetInfo yields types 1 and 3. A support_business value of "1" in the
        // extended client info adds type 7 after them.
        assertEquals(List.of(1, 3), clickAll(new TargetInfo()));
        TargetInfo signage = new TargetInfo();
        signage.setExtendTargetClientInfo("{\"support_business\":\"1\"}");
        assertEquals(List.of(1, 3, 7), clickAll(signage));
    }
}
