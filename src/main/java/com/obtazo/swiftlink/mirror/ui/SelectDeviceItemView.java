/*
 * Shows one device row in a list. It inflates adapter_device_item into itself, and setData fills
 * in the name, picks an icon from the device's model name, and shows a connected mark when the
 * item is selected. When no extra data is passed, setData first marks the item selected if it
 * matches the render control that RenderManager reports as current.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.dlna.IRenderControl;
import com.obtazo.swiftlink.mirror.dlna.RenderManager;
import com.obtazo.swiftlink.mirror.entity.DeviceInfo;

import org.apache.log4j.Logger;

public class SelectDeviceItemView extends RelativeLayout {
    Logger mLogger = Logger.getLogger(SelectDeviceItemView.class);
    private ImageView imgDeviceIcon, imgConnected;
    private TextView  txtDeviceName;

    private DeviceInfo mDeviceInfo;

    public SelectDeviceItemView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and finds the child views that setData writes to.
     */
    public SelectDeviceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View layout = layoutInflater.inflate(R.layout.adapter_device_item, this, true);

        imgDeviceIcon = (ImageView) layout.findViewById(R.id.icon);
        imgConnected = (ImageView) layout.findViewById(R.id.imgConnectStatus);
        txtDeviceName = (TextView) layout.findViewById(R.id.txtDeviceName);
    }

    public void setData( DeviceInfo item , Object data){

        try {
            if (data == null) {
                IRenderControl renderDevice = RenderManager.getInstance().getCurrentRenderControl();
                if(renderDevice != null) {
                    if (renderDevice.equals(item.getDevice())) {
                        // Selection is only ever set to true here; an item already marked selected
                        // stays selected even if it no longer matches.
                        item.setSelected(true);
                    }
                }
            }

            String modelName = item.getDevice().getModelName();
            mLogger.info("set device name : "+ modelName+"    --     "+item.getName());

            if (modelName != null) {
                // Exact match for TV but a contains check for Apple TV, so a model such as Apple
                // TV 4K gets that icon; any other name keeps whatever icon the view already has.
                if ("TV".equals(modelName)) {
                    imgDeviceIcon.setImageResource(R.mipmap.device_online_streaming_android_tv);
                } else if (modelName.contains("Apple TV")) {
                    imgDeviceIcon.setImageResource(R.mipmap.device_online_streaming_apple_tv);
                }
            }

            txtDeviceName.setText(item.getName());

            // INVISIBLE rather than GONE keeps the mark's space in the row.
            imgConnected.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);


        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


}
