/*
 * Shows paired gallery devices as cards in a RecyclerView, each with online status, three cover
 * thumbnails, upload progress and buttons to pick files, open the remote gallery, open settings or
 * cancel a send. The devices list drives everything: addDevice, insertDeviceAtTop, the detach
 * calls and updateUploadProgress change DeviceItem state, then a full refresh makes
 * onBindViewHolder redraw each card from that state. Button handlers hand the chosen device to the
 * TaskDispatcher instance before starting an activity, and one click timestamp shared by all cards
 * throttles the pick, gallery and settings buttons.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.GallerySettingActivity;
import com.obtazo.swiftlink.mirror.activity.RemoteGalleryActivity;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumCovers;
import com.obtazo.swiftlink.mirror.digitalgallery.SendFileTask;
import com.obtazo.swiftlink.mirror.digitalgallery.TaskDispatcher;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.ui.GlideImageView;
import com.obtazo.swiftlink.mirror.ui.ProgressView;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilePickerActivity;
import com.obtazo.swiftlink.mirror.util.LayoutUtil;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;
import org.jetbrains.annotations.NotNull;

public class PairedDeviceAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Cards appear in this list's order, so index 0 is the top card.
     */
    private ArrayList<DeviceItem> devices = new ArrayList<>();
    /**
     * Time in milliseconds of the last accepted pick, gallery or settings tap on any card;
     * starting at 0 lets the first tap pass.
     */
    private long lastClickTime = 0;
    private Logger logger = Logger.getLogger("PairedDeviceAdapter");

    private DeviceMenuAdapter.OnItemClickListener itemListener = null;

    public PairedDeviceAdapter(Context context) {
        this.context = context;
    }


    public void addDevice(DeviceItem item) {
        devices.add(item);
        notifyDataSetChanged();
    }


    /**
     * Linear search by id that returns the Device of the first matching item, or null when no item
     * matches.
     */
    public Device findDeviceById(String id) {
        for (int i = 0; i < devices.size();i++) {
            DeviceItem item = devices.get(i);
            if (item.isEqual(id)) {
                return item.getDevice();
            }
        }
        return null;
    }

    /**
     * Same search as findDeviceById but returns the DeviceItem itself, or null when none matches.
     */
    public DeviceItem findItemById(String id) {
        for (int i = 0; i < devices.size();i++) {
            DeviceItem item = devices.get(i);
            if (item.isEqual(id)) {
                return item;
            }
        }
        return null;
    }


    /**
     * Builds an icon whose tint follows the view state; the same drawable is registered for all
     * three states, so only the tint changes between them.
     */
    public Drawable createTintedDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        // Define tints dynamically based on the context
        int idle = ContextCompat.getColor(context, R.color.idle);
        int disabled = ContextCompat.getColor(context, R.color.disabled);
        int pressed = ContextCompat.getColor(context, R.color.idle);

        // ColorStateList takes the first state set that matches, so order matters: a pressed view
        // gets the pressed colour, an enabled one the idle colour, and the empty set catches what
        // is left, which is the disabled case.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed}, // Pressed
                new int[]{android.R.attr.state_enabled}, // Enabled
                new int[]{} // Normal
        };

        int[] colors = new int[]{
                pressed,
                idle,
                disabled
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(states[0], drawable);
        stateListDrawable.addState(states[1], drawable);
        stateListDrawable.addState(states[2], drawable);

        // A new drawable is made from the constant state when there is one, and mutate() gives it
        // its own state, so tinting it does not change other drawables loaded from the same
        // resource.
        Drawable wrappedDrawable = DrawableCompat.wrap(stateListDrawable.getConstantState() != null ?
                stateListDrawable.getConstantState().newDrawable() : stateListDrawable);
        wrappedDrawable = wrappedDrawable.mutate();
        DrawableCompat.setTintList(wrappedDrawable, colorStateList);

        return wrappedDrawable;
    }

    /// <summary>
    /// Detach all the devices from their items.
    /// </summary>
    public void detachAllDevices() {
        // Items stay in the list with their device cleared, so the card count does not change.
        for(int i = 0; i < devices.size(); i++) {
            devices.get(i).setDevice(null);
        }
        notifyDataSetChanged();
    }


    /**
     * Clears the device of the first item whose IP matches; the item itself stays listed and the
     * list refreshes either way.
     */
    public void detachDevice(Device device) {
        for (DeviceItem item : devices){
            if (item.isEqualIp(device)) {
                item.setDevice(null);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void insertDeviceAtTop(DeviceItem item) {
        logger.error("add device : " + item.getDeviceName());
        // Removes the first existing entry with the same IP before inserting, so a re-added device
        // moves to the top instead of appearing twice.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).isEqualIp(item.getDeviceIp())){
                devices.remove(i);
                break;
            }
        }

        devices.add(0, item);

        notifyDataSetChanged();
    }


    /// <summary>
    /// Update the device progress of the copying task.
    /// </summary>
    /// <param name="result">for example is cancelled or completed</param>
    /// <param name="progress">byte level</param>
    /// <param name="total">byte level</param>
    public void updateUploadProgress(boolean result, long progress, long total, String deviceId) {

        // Guards the percent division below against a zero total; such a call changes nothing and
        // triggers no refresh.
        if (total == 0) {
            return;
        }

        DeviceItem deviceItem = null;
        for (DeviceItem item : devices) {

            if (item.isEqual(deviceId)) {
                deviceItem = item;
                break;
            }
        }

        // Progress for an id that is not in the list is ignored.
        if (deviceItem == null) {
            return;
        }

        // Percent runs from 0 to 100: for example 512 of 2048 bytes gives 0.25 times 100, which is
        // 25.
        deviceItem.setPercent((float) ((float)progress / (float)total ) * 100);

        // A finished result always ends the upload state; otherwise the item stays uploading only
        // while fewer bytes than the total are done, so 2048 of 2048 also ends it.
        if (result ) {
            deviceItem.setUploading(false);

        } else if (progress < total) {
            deviceItem.setUploading(true);

        } else {
            deviceItem.setUploading(false);
        }

        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        PairedDeviceViewHolder deviceHolder = (PairedDeviceViewHolder)holder;
        DeviceItem item = devices.get(position);
        deviceHolder.nameText.setText(item.getDeviceName());
        deviceHolder.nameText.setEnabled(item.isOnline());
        deviceHolder.statusText.setText(item.isOnline() ? R.string.on_line: R.string.off_line);
        // Resets the cancel button text and enabled state on every bind, because its click handler
        // changes both on a view that gets recycled.
        deviceHolder.sendButton.setText(R.string.cancel);
        deviceHolder.sendButton.setEnabled(true);

        // Cover images come from the application's per-device store; without an entry, each
        // thumbnail gets "/" as its path together with the white_96 drawable.
        DigitalAlbumCovers galleryFile = MirrorApplication.getInstance().getDigitalAlbumCovers(item.getDeviceId());
        if (galleryFile != null) {
            deviceHolder.icon1.loadImage(galleryFile.getFirstLeftCover(), R.drawable.white_96);
            deviceHolder.icon2.loadImage(galleryFile.getRightTopCover(), R.drawable.white_96);
            deviceHolder.icon3.loadImage(galleryFile.getRightBottomCover(), R.drawable.white_96);
        } else {
            deviceHolder.icon1.loadImage("/", R.drawable.white_96);
            deviceHolder.icon2.loadImage("/", R.drawable.white_96);
            deviceHolder.icon3.loadImage("/", R.drawable.white_96);
        }

        // Picking is allowed only for an online device that is not already uploading, while
        // gallery and settings only need it online.
        deviceHolder.pickButton.setEnabled(item.isOnline() && !item.isUploading());
        deviceHolder.galleryButton.setEnabled(item.isOnline());
        deviceHolder.settingsButton.setEnabled(item.isOnline());
        // While uploading, the progress bar and cancel button show and the status text hides; the
        // progress bar uses INVISIBLE so it keeps its space, the others use GONE.
        deviceHolder.progressView.setVisibility(item.isUploading()? View.VISIBLE: View.INVISIBLE);
        deviceHolder.sendButton.setVisibility(item.isUploading()? View.VISIBLE: View.GONE);
        deviceHolder.statusText.setVisibility(item.isUploading()? View.GONE: View.VISIBLE);

        if (item.isUploading()) {
            deviceHolder.progressView.setPercent(item.getPercent());
        }

        // Captured for the click handlers below, which run later with this bind's id.
        String deviceId = item.getDeviceId();
        deviceHolder.pickButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Taps within 1000 ms of the last accepted tap on any card are dropped: after
                    // a tap at 5000, one at 5600 is ignored since 600 < 1000, while one at 6000
                    // passes.
                    if (System.currentTimeMillis() - lastClickTime < 1000) {
                        return;
                    }

                    lastClickTime = System.currentTimeMillis();

                    // The context is cast to Activity here, so this button needs the adapter to be
                    // created with an Activity context.
                    FilePickerActivity.startImagePickerWithParam((Activity)context, -1, context.getString(R.string.pick_your_file), null,1,deviceId, false);
                }
        });

        deviceHolder.galleryButton.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (System.currentTimeMillis() - lastClickTime < 1000) {
                    return;
                }

                lastClickTime = System.currentTimeMillis();

                // The Intent carries no extras; the activity gets the device through the
                // dispatcher, so it is set before the activity starts.
                TaskDispatcher.getInstance().setDevice(item.getDevice());

                context.startActivity(new Intent(context, RemoteGalleryActivity.class));
            }
        });

        deviceHolder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (System.currentTimeMillis() - lastClickTime < 1000) {
                    return;
                }

                lastClickTime = System.currentTimeMillis();

                // As with the gallery button, the device is handed over through the dispatcher
                // before the activity starts.
                TaskDispatcher.getInstance().setDevice(item.getDevice());

                context.startActivity(new Intent(context, GallerySettingActivity.class));
            }
        });

        // The cancel button has no time throttle; instead it disables itself after one tap until
        // the card is bound again.
        deviceHolder.sendButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the cancelling text on the tapped view and disables it, so the cancel
                // request goes out only once per bind.
                TextView buttonText = (TextView)view;
                buttonText.setText(R.string.cancel_ing);
                buttonText.setEnabled(false);
                // try to kill this task
                TaskDispatcher.getInstance().cancelTask(deviceId, SendFileTask.class);
            }
        }));
    }


    /**
     * Returns the backing list itself, so changes made through it do not go through the refresh
     * calls used by the other methods.
     */
    public ArrayList<DeviceItem> getDevices() {
        return devices;
    }


    @Override
    public int getItemCount() {
        return devices.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each card inflates layout_device_unit without attaching it to the parent, since
        // RecyclerView adds the view itself.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View convertView = layoutInflater.inflate(R.layout.layout_device_unit, parent, false);
        return new PairedDeviceAdapter.PairedDeviceViewHolder(convertView);
    }

    /**
     * Holds one card's views and applies tints, text colours, text sizes and layout sizes once at
     * creation, so onBindViewHolder only sets per-device data.
     */
    public class PairedDeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout rootLayout;
        private RelativeLayout headerLayout;
        private LinearLayout rowLayout1;
        private LinearLayout rowLayout2;

        private TextView nameText;
        private TextView statusText;

        private GlideImageView icon1;
        private GlideImageView icon2;
        private GlideImageView icon3;
        private View divider1;
        private View divider2;
        private View divider3;

        private ProgressView progressView;
        private Button pickButton;
        private Button galleryButton;
        private Button settingsButton;
        private TextView sendButton;

        public PairedDeviceViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.root_layout);
            headerLayout = itemView.findViewById(R.id.header_layout);
            rowLayout1 = itemView.findViewById(R.id.layout_1);
            rowLayout2 = itemView.findViewById(R.id.layout_2);

            nameText = itemView.findViewById(R.id.txt_device_name);
            statusText= itemView.findViewById(R.id.txt_status);
            icon1 = itemView.findViewById(R.id.icon_1);
            icon2 = itemView.findViewById(R.id.icon_2);
            icon3 = itemView.findViewById(R.id.icon_3);

            divider1 = itemView.findViewById(R.id.divider_vert_1);
            divider2 = itemView.findViewById(R.id.divider_vert_2);
            divider3 = itemView.findViewById(R.id.divider_vert_3);

            progressView = itemView.findViewById(R.id.copy_progress);
            pickButton = itemView.findViewById(R.id.btn_pick);
            galleryButton = itemView.findViewById(R.id.btn_gallery);
            settingsButton = itemView.findViewById(R.id.btn_settings);
            sendButton = itemView.findViewById(R.id.btn_cancel);
            // The whole card listens for taps; the handler below acts on them only for offline
            // devices.
            itemView.setOnClickListener(this);

            pickButton.setCompoundDrawablesWithIntrinsicBounds(null, createTintedDrawable(context, R.drawable.pick_white), null, null);

            galleryButton.setCompoundDrawablesWithIntrinsicBounds(null, createTintedDrawable(context, R.drawable.box_white), null, null);
            settingsButton.setCompoundDrawablesWithIntrinsicBounds(null, createTintedDrawable(context, R.drawable.settings_white), null, null);
            nameText.setCompoundDrawablesWithIntrinsicBounds(createTintedDrawable(context, R.drawable.picture), null, null, null);

            // Button text follows state: the button_enabled colour when enabled, the idle colour
            // when pressed or disabled.
            ColorStateList csl = createTextColorList(ContextCompat.getColor(context, R.color.button_enabled));

            pickButton.setTextColor(csl);
            galleryButton.setTextColor(csl);
            settingsButton.setTextColor(csl);

            nameText.setTextColor(createTextColorList(ContextCompat.getColor(context, R.color.button_color)));
            // TextView.setMaxWidth takes pixels, so long device names are bounded to 670 pixels
            // wide.
            nameText.setMaxWidth(670);

            LayoutUtil.setTextSizeScaled(nameText, 59);
            LayoutUtil.setTextSizeScaled(statusText, 48);
            LayoutUtil.setTextSizeScaled(sendButton, 48);

            LayoutUtil.setRelativeLayoutParams(nameText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 60, 0, 0, 0);
            LayoutUtil.setRelativeLayoutParams(statusText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 60, 0);

            LayoutUtil.setMarginLayout(rootLayout, 1020, 690, 30, 0 , 30, 0);
            LayoutUtil.setLinearLayoutParams(headerLayout,1020, 108,0,0,0,0);
            LayoutUtil.setLinearLayoutParams(rowLayout1, 1020, 390,0,0,0,0);
            LayoutUtil.setLinearLayoutParams(rowLayout2, 1020, 189,0,0,0,0);

            LayoutUtil.setLinearLayoutParams(divider1, 1020, 3, 0, 6, 0,0);
            LayoutUtil.setLinearLayoutParams(divider2, 3, 150, 0, 6, 0,0);
            LayoutUtil.setLinearLayoutParams(divider3, 3, 150, 0, 6, 0,0);

            LayoutUtil.setRelativeLayoutParams(progressView,1020, 12, 0,0, 0, 3);

            LayoutUtil.setSize(icon1, 630, 390);
            LayoutUtil.setMarginLayout(icon2, 387, 186, 12,0,0, 0);
            LayoutUtil.setMarginLayout(icon3, 387, 186, 12,12,0, 0);


        }

        /**
         * Builds a three-state text colour list in the same order as createTintedDrawable: pressed
         * and the not-enabled fallback both use the idle colour, and enabled uses the colour
         * passed in.
         */
        @NotNull
        private ColorStateList createTextColorList(int enabled){

            int pressed = ContextCompat.getColor(context, R.color.idle);
            int idleState = ContextCompat.getColor(context, R.color.idle);

            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed}, // Pressed
                    new int[]{android.R.attr.state_enabled}, // Enabled
                    new int[]{} // Normal
            };

            int[] colors = new int[]{
                    pressed,
                    enabled,
                    idleState
            };

            return new ColorStateList(states, colors);
        }


        /**
         * nameText is enabled only when the bound device is online, so the toast appears only for
         * offline cards; it replaces the [device_name] token in the message with the shown name.
         */
        @Override
        public void onClick(View view) {
            if (!nameText.isEnabled()) {
                String part1 = context.getString(R.string.can_not_reachable);
                String insertString = nameText.getText().toString();
                String result = part1.replace("[device_name]", insertString);
                ToastUtil.getInstance().showShortText(result);
            }
        }
    }
}
