/*
 * One row of a device picker. The constructor inflates device_select_item into this layout and
 * keeps the icon, check mark and name views. bind fills them from a DeviceInfo, and it catches and
 * prints any exception, which can leave the row only partly filled.
 */
package app.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.DeviceInfo;

import org.apache.log4j.Logger;

import render.ControllableRenderer;
import render.RenderManager;

public class DeviceItemView extends RelativeLayout {

    Logger log = Logger.getLogger("SelectDeviceItemView");

    private ImageView icon;
    private TextView nameView;
    private ImageView checkmark;

    public DeviceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View inflate = LayoutInflater.from(context).inflate(R.layout.device_select_item, this, true);
        icon = inflate.findViewById(androidx.media.R.id.icon);
        checkmark = inflate.findViewById(R.id.checkMark);
        nameView = (TextView) inflate.findViewById(R.id.name);

    }


    public void bind(DeviceInfo deviceInfo, Object payLoad) {
        try {
            // A null payload means a full bind: the device is marked selected when it equals the
            // active render target. The flag is never set back to false here, so an earlier
            // selected flag stays.
            if (payLoad == null) {
                ControllableRenderer renderer = RenderManager.getInstance().getActiveTarget();
                if (renderer != null && renderer.equals(deviceInfo.getDevice())) {
                    deviceInfo.setSelected(true);
                }
            }

            String text = null;


            text = deviceInfo.getDevice().getDescription();

            log.info("set device name : " + text + "    --     " + deviceInfo.getName()+ "");
            if (null != text) {
                // An exact "TV" and any description containing "Apple TV" get their own icons;
                // other descriptions leave the icon as it was.
                if ("TV".equals(text)) {
                    icon.setImageResource(R.drawable.boxes_black);
                } else if (text.contains("Apple TV")) {
                    icon.setImageResource(R.drawable.icon_apple_white);
                }
            }

            nameView.setText(deviceInfo.getName());

            // INVISIBLE keeps the check mark's space, so names line up whether or not a row is
            // selected.
            checkmark.setVisibility(deviceInfo.isSelected() ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
