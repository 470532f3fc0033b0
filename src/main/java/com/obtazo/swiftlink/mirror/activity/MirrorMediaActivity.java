/*
 * Shows a grid of media categories, lets the user pick a cast target, and opens a file picker
 * whose selection starts PlayerActivity. A dashboard tap first checks media or storage permissions
 * and either shows a grant dialog or launches the matching picker. Location permission requests
 * come back through onPermissionRationale and onRequestPermissionsResult. Device-listener
 * callbacks and a MediaRouter callback add and remove renderers in the shared RenderManager, and
 * network or hotspot loss clears the selection. selectedDevice follows RenderManager's current
 * renderer and is redrawn by updateDeviceLabel.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.adapters.MediaDashboardAdapter;

import app.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;

import androidx.mediarouter.media.MediaRouter;

import app.cast.CastRenderer;
import app.cast.Renderer;
import app.cast.RenderManager;
import app.cast.UpnpRenderer;

import event.ConnectionEvent;
import event.RouteChangedEvent;

import org.greenrobot.eventbus.EventBus;

import dlna.DlnaManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.entity.DeviceInfo;
import com.obtazo.swiftlink.mirror.entity.MirrorMediaDashboard.MirrorMediaDashboardItem;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.SearchDeviceItem;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteTvInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.devicebottomdialog.DeviceBottomSheetDialog;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilePickerActivity;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

/**
 * Implements three listener interfaces; the two network ones are registered in afterCreate and
 * removed in onDestroy, while several callbacks are left empty.
 */
public class MirrorMediaActivity extends BaseToolbarActivity implements DeviceSearchService.DeviceListener, NetworkMonitor.ConnectivityListener, NetworkMonitor.ApStateListener  {

    private final String logTag = "MirrorMediaActivity D";


    private GridView mediaGrid;
    private RelativeLayout castContainer;
    private Button castButton;
    private TextView deviceNameText;

    private MediaDashboardAdapter dashboardAdapter;
    /**
     * Passed to every picker as the selection listener, so it must be created in initListeners
     * before any dashboard tap reaches launchFilePicker.
     */
    private PlayerLauncher playerLauncher ;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed = false;

    /**
     * The device whose name the label shows; null means no target, and onResume rebuilds it from
     * RenderManager's current renderer.
     */
    private DeviceInfo selectedDevice = null;

    @Override
    public void onTargetDeviceInfo(TargetDeviceInfo targetDeviceInfo) {

    }

    private Logger mediaLogger = Logger.getLogger("MirrorMediaActivity T");
    /**
     * Recreated on each showDeviceSheet call, so onDeviceSelected dismisses whichever sheet was
     * shown last.
     */
    private DeviceBottomSheetDialog deviceDialog;





     /**
      * Maps a dashboard type name to its picker; MirrorToPc and any string that names no type open
      * nothing. The name may come from a grid tap or from onPermissionRationale, so it must equal
      * DashboardItemType.name() exactly.
      */
     private void launchFilePicker(String actionId) {
        if (MirrorMediaDashboardItem.DashboardItemType.MirrorToPc.name().equals(actionId)) {
            return;
        }

         if (MirrorMediaDashboardItem.DashboardItemType.Video.name().equals(actionId)) {
             FilePickerActivity.startVideoPicker(
                     this,
                     -1,
                     getString(R.string.storage_permission_title),
                     playerLauncher,
                     1
             );
         } else if (MirrorMediaDashboardItem.DashboardItemType.Music.name().equals(actionId)) {
             FilePickerActivity.startAudioPicker(
                     this,
                     -1,
                     getString(R.string.storage_permission_title),
                     playerLauncher,
                     1
             );
         } else if (MirrorMediaDashboardItem.DashboardItemType.Photo.name().equals(actionId)) {
             FilePickerActivity.startImagePicker(
                     this,
                     -1,
                     getString(R.string.storage_permission_title),
                     playerLauncher,
                     1
             );
         }
     }

    /**
     * Requests both location permissions with code 101 as soon as either one can still show the
     * system dialog; onRequestPermissionsResult matches that code. If neither can, the app's
     * details settings are opened instead.
     */
    private void requestLocationPermission() {
        for(String permission : locationPermissions)
        {
            if(MirrorApplication.getInstance().canShowPermissionDialog(permission))
            {
                ActivityCompat.requestPermissions(this, locationPermissions,101);
                return;
            }
        }
        MirrorApplication.getInstance().openAppDetailsSettings(this);
    }

    /**
     * On API 33 and up the granular media permissions are checked. Below API 33,
     * READ_EXTERNAL_STORAGE alone decides, and an exception during that check counts as not
     * granted.
     */
    private boolean hasDashboardPermission(MirrorMediaDashboardItem.DashboardItemType type) {
        boolean status = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isImagesGranted = PermissionUtil.hasImagePermission(this);
            boolean isAudioGranted = PermissionUtil.hasPermission(this, Manifest.permission.READ_MEDIA_AUDIO);
            boolean isVideoGranted = PermissionUtil.hasVideoPermission(this);

            switch (type) {
                case Video:
                case Photo:
                    // Either grant is enough for both types, so a user with only image access can
                    // still open the video picker, and the reverse.
                    status = isVideoGranted || isImagesGranted;
                    break;
                case Music:
                    status = isAudioGranted;
                    break;
                case File:
                    // File and any unlisted type need video, audio and image access all together.
                    status = isVideoGranted && isAudioGranted && isImagesGranted;
                    break;
                default:
                   if(isVideoGranted && isAudioGranted && isImagesGranted)
                   {
                       status = true;
                   }
                    break;
            }
        } else {
            try {
               if(PermissionUtil.hasPermission(MirrorMediaActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE))
               {
                   status = true;
               }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Decides whether the grant dialog offers an authorization button. From API 33, Video, Photo
     * and Music ask MirrorApplication whether their own permission dialog can still be shown, and
     * any other type gets true. Below API 33 the result is always true; the two values computed
     * there are only logged.
     */
    private boolean shouldShowAuthorization(MirrorMediaDashboardItem.DashboardItemType type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            switch (type) {
                case Video:
                    return MirrorApplication.getInstance().canShowVideoPermissionDialog(this);
                case Photo:
                    return MirrorApplication.getInstance().canShowDialogOn(this);
                case Music:
                    return MirrorApplication.getInstance().canShowAudioPermissionDialog(this);
                default:
                    return true;
            }
        } else {
            boolean isAskPermissionOneTime = false;
            Log.i("permission", "isShowAuthorizationButton - isAskPermissionOneTime:" + isAskPermissionOneTime);
            boolean isPermissionRequest = MirrorApplication.getInstance().isPermissionRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Log.i("permission", "isShowAuthorizationButton - isPermissionRequest:" + isPermissionRequest);
            return true;
        }
    }

    /**
     * Closes the sheet and stores the pick. Only a non-null pick refreshes the label and becomes
     * RenderManager's current renderer; a null pick clears the field but leaves the label and the
     * current renderer as they were.
     */
    private void onDeviceSelected(DeviceInfo deviceInfo) {
        deviceDialog.dismissAllowingStateLoss();
        selectedDevice = deviceInfo;
        if (selectedDevice != null) {
            updateDeviceLabel();
            // The cast requires the device object of every selectable DeviceInfo to be a Renderer.
            RenderManager.getInstance().setCurrent((Renderer) selectedDevice.getDevice());
        }

    }

    /**
     * Relies on mediaGrid and deviceNameText having been bound in initData.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        // Created before the adapter, so the launcher exists by the time any item can be tapped.
        playerLauncher =  new PlayerLauncher(this);
        updateDeviceLabel();
        dashboardAdapter = new MediaDashboardAdapter(MirrorMediaActivity.this, MirrorMediaDashboardItem.getDashboard());
        mediaGrid.setAdapter(dashboardAdapter);
        dashboardAdapter.setListener(new MediaDashboardAdapter.OnMediaDashboardItemClickListener() {
            @Override
            public void onItemClick(MirrorMediaDashboardItem item) {
                if(item ==  null)
                {
                    return;
                }
                // Without the needed permission the tap opens a grant dialog instead of a picker.
                // File and any other type fall back to the message that asks for all media
                // permissions.
                if(!hasDashboardPermission(item.getDashboardItemType()))
                {
                    //show authorization button
                    boolean isShowAuthorizationButton = shouldShowAuthorization(item.getDashboardItemType());

                    String permissionMsg = getString(R.string.permission_manually_all_msg);

                    if(item.getDashboardItemType()== MirrorMediaDashboardItem.DashboardItemType.Video)
                    {
                        permissionMsg = getString(R.string.permission_manually_video_msg);
                    }
                    else if(item.getDashboardItemType()== MirrorMediaDashboardItem.DashboardItemType.Photo)
                    {
                        permissionMsg = getString(R.string.permission_manually_gallery_msg);
                    }
                    else if(item.getDashboardItemType()== MirrorMediaDashboardItem.DashboardItemType.Music)
                    {
                        permissionMsg = getString(R.string.permission_manually_audio_msg);
                    }
                    // The type name passed here is the same string form that launchFilePicker
                    // matches and that onPermissionRationale forwards to it.
                    DialogManager.createPermissionGrantDialog(
                            getString(R.string.permission_manually_title),
                            permissionMsg,
                            item.getDashboardItemType().name(),
                            isShowAuthorizationButton,
                            getSupportFragmentManager()
                    );

                    return;
                }
                launchFilePicker(item.getDashboardItemType().name());
            }
        });
        mediaLogger.error("fill device by listener");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_main_media);
        setTitle(R.string.mirror_media_title);
        hideLeftButton();  // hide back

        mediaGrid = findViewById(R.id.media_grid);
        castContainer = findViewById(R.id.cast_container);
        castButton = findViewById(R.id.cast_button);
        deviceNameText = findViewById(R.id.device_name);


        contentContainer2 = findViewById(R.id.content_container);

        // Queues the call on the UI thread, so the device sheet opens right after the layout is
        // attached rather than during setup.
        castButton.post(()->{
            showDeviceSheet();
        });

    }

    @Override
    protected void initViews() {
        super.initViews();
        castButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceSheet();
            }
        });
        castContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere in the container behaves exactly like tapping the cast button.
                castButton.performClick();
            }
        });
    }

    /**
     * With no device, shows the placeholder text and clears the application callback. Otherwise
     * the plain name is set first, and the styled sentence replaces it only if the template holds
     * the placeholder. For example, the template "Connected to [device]" with the name "TV" gives
     * "Connected to TV", with a span from 13 to 15. The span starts where the placeholder stood, so
     * template words equal to the name are not coloured.
     */
    private void updateDeviceLabel() {
        if(selectedDevice ==  null)
        {
        deviceNameText.setText(R.string.title_no_device_selected);
        deviceNameText.setTextColor(getResources().getColor(R.color.black_60transparent));
        MirrorApplication.getInstance().setCallback(null);
            return;
        }
        deviceNameText.setText(selectedDevice.getName());
        deviceNameText.setTextColor(getResources().getColor(R.color.black_60transparent));
        String defaultText = getString(R.string.connect_to_mirror_device);
        String fullText = defaultText.replace("[device]", selectedDevice.getName());
        int startIndex = defaultText.indexOf("[device]");
        if(startIndex >-1) {
            // Create a Spannable for styling
            int endIndex = startIndex + +selectedDevice.getName().length();
            Spannable spannable = new SpannableString(fullText);
            // Change text color of the device name
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#000000")),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );
            deviceNameText.setText(spannable);
        }
        MirrorApplication.getInstance().setCallback(selectedDevice.getDevice());
    }

    private void showDeviceSheet() {
        // The current selection is handed to the new sheet, and the listener routes the user's
        // choice to onDeviceSelected.
        deviceDialog = DeviceBottomSheetDialog.newInstance(selectedDevice);
        deviceDialog.setOnDeviceSelectedListener((deviceInfo) -> onDeviceSelected(deviceInfo));
        deviceDialog.show(getSupportFragmentManager(), "tag");
    }

    @Override
    public void onIpChanged(String currentIp) {

    }

    @Override
    protected void afterCreate() {
        // Registers for connectivity and hotspot changes; both listeners are removed in onDestroy.
        NetworkMonitor.getInstance().addConnectivityListener(this, false);
        NetworkMonitor.getInstance().addApListener(this,false);
        Log.i("scanChromeCast","Start");
        initCastContext();
        Log.i("scanChromeCast","end");
    }

    @Override
    public void onClearAll() {
        Log.d(logTag,"onClearAll:");
        // Clears RenderManager when the listener reports its clear-all callback.
        RenderManager.getInstance().clear();
    }

    @Override
    public void onDeviceFound(final Device device) {
        // Discovery results are moved onto the UI thread, so RenderManager changes from this
        // callback happen on the main thread.
        if (device == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpnpRenderer upnpRenderer = null;
                // Roku devices carry the IP, port and app id found by the search service; other
                // UPnP devices are wrapped with all three null.
                if (DeviceSearchService.isRokuDevice(device)) {
                    SearchDeviceItem item = DeviceSearchService.findSearchDeviceItem(device);
                     upnpRenderer = new UpnpRenderer(device, item.getDeviceIp(), item.getDevicePort(),item.getDeviceAppId());

                } else {
                     upnpRenderer = new UpnpRenderer(device, null, null,null);

                }
                RenderManager.getInstance().addRenderer(upnpRenderer);
            }
        });

    }

    @Override
    public void onDeviceLost(final Device device) {
        if (device == null) return;
        Log.d(logTag, "onDeviceRemove:" + device.getDisplayString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UpnpRenderer upnpRenderer = null;
                    if(DeviceSearchService.isRokuDevice(device))
                    {
                        SearchDeviceItem item = DeviceSearchService.findSearchDeviceItem(device);
                        upnpRenderer = new UpnpRenderer(device,item.getDeviceIp(),item.getDevicePort(),item.getDeviceAppId());
                    }
                    else
                    {
                        upnpRenderer = new UpnpRenderer(device,null,null,null);
                    }
                    // Removal is keyed by the device's UDN identifier string.
                    RenderManager.getInstance().removeRenderer(device.getIdentity().getUdn().getIdentifierString());
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });

    }

    @Override
    public void onTvAdded(RemoteTvInfo info) {

    }

    @Override
    public void onApChanged(boolean enabled, String ipAddr, String hotspotSSID) {
        // The event is posted whether the hotspot went up or down.
        EventBus.getDefault().post(new ConnectionEvent(ipAddr));
        // When the hotspot is turned off, the selection and the current renderer are cleared
        // before the label is redrawn.
        if(!enabled)
        {
            selectedDevice = null;
            RenderManager.getInstance().setCurrent(null);
        }
        updateDeviceLabel();
    }

    @Override
    public void onPairStateChanged(String identity, boolean successful, TargetDeviceInfo targetDeviceInfo) {

    }

    @Override
    public void onTvRemoved(RemoteTvInfo info) {

    }

    @Override
    public void onConnectivityChanged(boolean connected, int type, String ipAddr, String ssid) {
        Log.d(logTag, "onConnectivityChanged");
        // The change is handled on the UI thread because it updates the label and the selection.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                EventBus.getDefault().post(new ConnectionEvent(ipAddr));
                // Losing the LAN clears the selection and the current renderer, so the label falls
                // back to the no-device text.
                if(!NetworkMonitor.getInstance().isLanConnected())
                {
                    selectedDevice = null;
                    RenderManager.getInstance().setCurrent(null);
                }
                updateDeviceLabel();


            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mediaRouter is set only when initCastContext obtained a CastContext, so the callback is
        // removed only in that case.
        if(mediaRouter != null)
        mediaRouter.removeCallback(routeCallback);
        NetworkMonitor.getInstance().removeConnectivityListener(this);
        NetworkMonitor.getInstance().removeApListener(this);
        RenderManager.getInstance().setCurrent(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Pairs with resumeService in onResume; after a restart resumeService runs twice, once
        // from onRestart and once from onResume.
        DlnaManager.getInstance().pauseService();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request arrives with empty arrays; returning here keeps grantResults[0] from
        // being read.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }
        logger.debug("request code and grant " + requestCode +" "+ grantResults[0]);
        if(requestCode == 101)
        {
            // Both location permissions are checked directly rather than through grantResults, and
            // only then is the network state refreshed.
            if(PermissionUtil.hasPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) &&PermissionUtil.hasPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) )
            {
                NetworkMonitor.getInstance().updateNetwork(this);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DlnaManager.getInstance().resumeService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DlnaManager.getInstance().resumeService();
        // The selection is rebuilt from RenderManager on each resume, so a renderer chosen or
        // dropped elsewhere while paused shows up in the label.
        if(RenderManager.getInstance().getCurrent() !=  null)
        {
            selectedDevice = new DeviceInfo(RenderManager.getInstance().getCurrent());
        }
        else
        {
            selectedDevice = null;

        }
        updateDeviceLabel();

        resumed = true;
    }

    @Override
    protected void onPermissionRationale(String permission, Bundle bundle) {
        super.onPermissionRationale(permission, bundle);
       // The key names either the location request, which is made only on API 24 and up, or a
       // dashboard type name that reopens that type's picker.
       if(!TextUtils.isEmpty(permission) && permission.equals(locationPermissionKey))
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                requestLocationPermission();
            }
        }
       else
       {
           if (!TextUtils.isEmpty(permission)) {
               launchFilePicker(permission);
           }
       }
    }

    private CastContext castContext = null;
    private MediaRouter mediaRouter = null;

    /**
     * onPermissionRationale compares against this key to tell the location request from a
     * dashboard type name.
     */
    private String locationPermissionKey = "mLocationPermission";
    private String[] locationPermissions;
    private ViewGroup contentContainer2;

    /**
     * Fills locationPermissions, coarse then fine; requestLocationPermission sends them in this
     * order.
     */
    public  MirrorMediaActivity(){
        locationPermissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
    }



     /**
      * Keeps RenderManager's cast renderers in line with MediaRouter routes, keyed by route id.
      */
     private MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            // The cast assumes any renderer registered under a route id is a CastRenderer.
            CastRenderer castRenderer =(CastRenderer) RenderManager.getInstance().getRendererById(route.getId());
            if(castRenderer == null)
            {
                // New routes are ignored while Wi-Fi is down, but known ones are still refreshed.
                if(!NetworkMonitor.getInstance().isWifiConnected())
                {
                    return;
                }
                castRenderer = new CastRenderer(route);
                logger.debug("onRouteAdded: onRouteAdded: " + "Name:" + route.getName() + "ID: " + route.getId());
                RenderManager.getInstance().addRenderer(castRenderer);
            }
            else {
                // A known route only has its route object replaced, and subscribers learn of it
                // through RouteChangedEvent.
                castRenderer.setDevice(route);
                EventBus.getDefault().post(new RouteChangedEvent(castRenderer));
            }
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            logger.debug("onRouteChanged: route name:" + route.getName() + "route Id: " + route.getId());
            CastRenderer castRenderer =(CastRenderer) RenderManager.getInstance().getRendererById(route.getId());

            // Same handling as onRouteAdded, so a route first reported as changed is still added.
            if(castRenderer == null)
            {
                if(!NetworkMonitor.getInstance().isWifiConnected())
                {
                    return;
                }
                logger.debug("onRouteAdded: onRouteChanged: " + route.getName() + "ID: " + route.getId());
                castRenderer = new CastRenderer(route);
                RenderManager.getInstance().addRenderer(castRenderer);
            }
            else {
                castRenderer.setDevice(route);
                EventBus.getDefault().post(new RouteChangedEvent(castRenderer));
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            logger.debug("onRouteRemoved: "  + route.getName());
            RenderManager.getInstance().removeRenderer(route.getId());
            // The selection is matched by display name, ignoring case, so a selected device that
            // shares a name with the removed route is cleared even if it is a different device.
            if(selectedDevice!=null && route.getName().equalsIgnoreCase(selectedDevice.getName()))
            {
                 selectedDevice = null;
                 updateDeviceLabel();
            }
        }
    };

    private void initCastContext()
    {
        // Cast discovery needs Google Play services. Without them, or if CastContext cannot be
        // obtained, castContext stays null and no MediaRouter callback is added.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            try {
                castContext = CastContext.getSharedInstance(getApplicationContext());
            } catch (Exception e) {
                castContext = null;
            }
        }
        if(castContext != null) {
            mediaRouter = MediaRouter.getInstance(getApplicationContext());
            // CALLBACK_FLAG_REQUEST_DISCOVERY asks MediaRouter to scan actively for routes
            // matching the cast selector while this callback stays registered.
            mediaRouter.addCallback(castContext.getMergedSelector(), routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }
    }

    /**
     * Receives the picker's selection. It is Parcelable but writes nothing, so an instance rebuilt
     * through CREATOR has a null context; onFilesSelected does not use that field.
     */
    public static class PlayerLauncher implements FilePickerActivity.FileSelectionListener {

        private Context context;

        public PlayerLauncher(Context context) {
            this.context = context;
        }

        protected PlayerLauncher(Parcel in) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        @Override
        public void onFilesSelected(ArrayList files) {

            // Files reach PlayerActivity through its static mediaFiles field rather than the
            // intent, so they are set before the activity starts.
            Intent intent = new Intent(MirrorApplication.getInstance().getApplicationContext(), PlayerActivity.class);
            PlayerActivity.mediaFiles = files;
            // NEW_TASK is required when an activity is started from the application context rather
            // than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MirrorApplication.getInstance().getApplicationContext().startActivity(intent);

        }


        public static final Parcelable.Creator<PlayerLauncher> CREATOR = new Parcelable.Creator<PlayerLauncher>() {
            @Override
            public PlayerLauncher createFromParcel(Parcel in) {
                return new PlayerLauncher(in);
            }

            @Override
            public PlayerLauncher[] newArray(int size) {
                return new PlayerLauncher[size];
            }
        };
    }

}
