/*
 * Each call builds a new DeviceListPresenter filled with rows in display order. The home menu is
 * attached to its RecyclerView here, while the device list is returned unattached, and its caller
 * must call attach to show it. The home presenter sends row ids to onMenuItemSelected and the
 * device presenter sends them to onItemSelected, so these ids must match what the listener
 * handles.
 */
package devicelist;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

/**
 * Builds the function lists: the home screen's menu and the functions of one device.
 */
public class ListAdapterFactory {
    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still create only one
     * instance.
     */
    private static ListAdapterFactory instance;

    public static synchronized ListAdapterFactory getInstance() {
        if (instance == null) {
            instance = new ListAdapterFactory();
        }
        return instance;
    }

    /** The home screen's menu, shown at once. */
    public DeviceListPresenter createAdapter(RecyclerView recyclerView, Context context, DeviceListPresenter.ItemSelectListener listener) {
        // false selects home-menu routing, where ids 100 and 101 open the browser and car mirror
        // screens inside the presenter instead of reaching the listener.
        DeviceListPresenter presenter = new DeviceListPresenter(recyclerView, context, listener, false);
        presenter.add(2, R.drawable.file_transfer_img_mobile, R.string.home_menu_send_files);
        presenter.add(3, R.drawable.digital_gallery_img_mobile, R.string.home_menu_tv_album);
        presenter.add(5, R.drawable.mirror_media_img_mobile, R.string.home_menu_media_cast);
        presenter.add(6, R.drawable.home_menu_remote, R.string.home_menu_remote_control);
        // Rows show in the order they are added, so browser and car mirror sit between remote
        // control and TV receiver, not in numeric id order.
        presenter.add(DeviceListPresenter.MENU_BROWSER_MIRROR, R.drawable.browser_mirror_img_mobile, R.string.home_menu_browser_mirror);
        presenter.add(DeviceListPresenter.MENU_CAR_MIRROR, R.drawable.tesla_mirror_img_mobile, R.string.home_menu_car_mirror);
        presenter.add(4, R.drawable.home_menu_receiver, R.string.home_menu_tv_receiver);
        presenter.add(7, R.drawable.home_menu_signage, R.string.home_menu_signage);
        // attach gives the view a new LinearLayoutManager and makes this presenter its adapter,
        // replacing any earlier adapter.
        presenter.attach(context);
        return presenter;
    }

    /** The functions the device in targetInfo offers; shown once attached. */
    public DeviceListPresenter createPresenter(RecyclerView recyclerView, Context context, TargetInfo targetInfo, DeviceListPresenter.ItemSelectListener listener) {
        // true sends every tap to onItemSelected, including ids the home menu would handle itself.
        DeviceListPresenter presenter = new DeviceListPresenter(recyclerView, context, listener, true);
        presenter.add(1, R.drawable.mirror_screen_img_mobile, R.string.home_menu_mirror);
        // Send files and signage are listed only when the device reports support for them; mirror
        // and TV album are always added, so a device supporting neither gets two rows, ids 1 and
        // 3.
        if (targetInfo.isSupportSendFiles()) {
            presenter.add(2, R.drawable.file_transfer_img_mobile, R.string.home_menu_send_files);
        }
        presenter.add(3, R.drawable.digital_gallery_img_mobile, R.string.home_menu_tv_album);
        if (targetInfo.isSupportBusiness()) {
            presenter.add(7, R.drawable.home_menu_signage, R.string.home_menu_signage);
        }
        return presenter;
    }
}
