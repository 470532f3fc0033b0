/*
 * Drives discovery and setup of a streaming receiver that is found over Wi-Fi Direct. Peers
 * reported by the shared P2PManager go through onP2PDeviceListChanged into DeviceAdapter, and the
 * spinner's selection becomes mCurrentDevice, which the operation buttons depend on. The settings
 * flow checks Wi-Fi, then runs a UPnP search for a renderer whose friendly name contains the
 * selected name. A match opens the settings screen with the device's host. A timeout falls back to
 * a location check, then a Wi-Fi scan, then a dialog that sends the user to pick a network, and
 * configDevice runs again once they return. Every result and timeout is posted to EventHandler,
 * which dismisses the one shared progress dialog and releases the UPnP search or the scan
 * receiver.
 */
package com.obtazo.swiftlink.mirror.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import dlna.DlnaManager;
import com.obtazo.lib.dlna.manager.DeviceManager;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.EasyStreamSettingActivity;
import com.obtazo.swiftlink.mirror.activity.HelpActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorMediaActivity;
import com.obtazo.swiftlink.mirror.p2p.P2PManager;
import com.obtazo.swiftlink.mirror.p2p.WifiP2PListener;
import com.obtazo.swiftlink.mirror.ui.CyclicPagerAdapter;
import com.obtazo.swiftlink.mirror.ui.CyclicViewPager;
import com.obtazo.swiftlink.mirror.ui.ProgressButton;
import com.obtazo.swiftlink.mirror.util.AppUtil;
import com.obtazo.swiftlink.mirror.util.CommonUtil;
import com.obtazo.swiftlink.mirror.util.NetworkUtil;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.jupnp.model.meta.Device;

public class EasyStreamFragment extends Fragment implements WifiP2PListener
{
    /**
     * Message codes handled by EventHandler. Each failure code is also posted with a 5-second
     * delay as a timeout and is removed when the matching result arrives first, so whichever comes
     * first decides what the user sees.
     */
    private static final int MSG_UPNP_DISCOVER_FAILED = 0;
    private static final int MSG_UPNP_DISCOVER_SUCCESSFUL = 1;
    private static final int MSG_P2P_DISCOVER_FAILED = 2;
    private static final int MSG_P2P_DISCOVER_SUCCESSFUL = 3;
    private static final int MSG_WIFI_SCAN_FAILED = 4;
    private static final int MSG_WIFI_SCAN_DEVICE = 5;
    private static final int MSG_WIFI_SCAN_LIST = 6;

    /**
     * Request code for the location settings screen; onActivityResult re-runs checkWiFiToConnect
     * when it returns, whatever the result code.
     */
    private static final int REQUEST_CODE_LOCATION_SERVICE = 1;

    /**
     * Request code for the Wi-Fi picker or settings screen; onActivityResult waits 3 seconds and
     * then restarts configDevice.
     */
    private static final int REQUEST_CODE_CONFIG_WIFI = 2;

    /**
     * Only one of the two containers is visible at a time. The no-device one holds the ad pager
     * and purchase links; the has-device one holds the spinner and the operation buttons.
     */
    private View mNoDeviceContainer;
    private View mHasDeviceContainer;

    /**
     * Read from the application-wide flag in onViewCreated, and set to true the first time
     * onP2PDeviceListChanged finds a matching peer; while true, no further P2P success message is
     * posted.
     */
    private boolean mHasDevice = false;

    // no device
    private ImageView mADIcon;
    private TextView mADTitle;
    private TextView mADNoDeviceTitle;
    private ADSlideAdapter mADSlideAdapter;

    // have easy stream device
    private Spinner mDeviceSpinner;
    private DeviceAdapter mDeviceAdapter;
    /**
     * Set only by the spinner's selection callback. Its name is matched against UPnP friendly
     * names and Wi-Fi SSIDs and is inserted into dialog text, so the flows that read it run after
     * a device has been selected.
     */
    private EasyStreamDevice mCurrentDevice;

    // upnp
    private DeviceManager mUPNPDeviceManager;

    // p2p
    private P2PManager mP2PManager;

    private ProgressButton mSearch;
    private TextView mEmptyView;
    /**
     * One dialog shared by the Wi-Fi enabling wait, the P2P search, UPnP search and Wi-Fi scan.
     * EventHandler dismisses it on every message it handles while the fragment is added, so a
     * result or timeout clears whatever message was showing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Constructed in onCreate, so it binds to the main thread's looper and every handleMessage
     * runs on the UI thread.
     */
    private EventHandler mEventHandler;

    private WifiManager mWifiManager;

    public static EasyStreamFragment newInstance()
    {
        return new EasyStreamFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The Wi-Fi service and the P2P singleton get the application context rather than the
        // activity's.
        Context context = this.getContext().getApplicationContext();

        this.mEventHandler = new EventHandler();

        this.mUPNPDeviceManager = new DeviceManager();

        this.mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Order matters for teardown symmetry: init with the context, register this fragment, then
        // start; onDestroy unregisters and stops in that order.
        this.mP2PManager = P2PManager.getInstance();
        this.mP2PManager.init(context);
        this.mP2PManager.registerListener(this);
        this.mP2PManager.start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        this.mP2PManager.unregisterListener(this);
        this.mP2PManager.stop();

        // Dropping pending messages cancels any outstanding 5-second timeout so no dialog is built
        // after the fragment is destroyed.
        this.mEventHandler.removeCallbacksAndMessages(null);

        // Those messages released the UPnP search and the Wi-Fi scan receiver, so a search or
        // scan still running is released here.
        this.mUPNPDeviceManager.unregisterDeviceChangeListener(this.mUPNPDeviceListener);
        this.mUPNPDeviceManager.destroy();
        try
        {
            this.getContext().unregisterReceiver(this.mWiFiScanReceiver);
        }
        catch (IllegalArgumentException e)
        {
            // no scan was running
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_easy_stream, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.mNoDeviceContainer = view.findViewById(R.id.no_device);
        final CyclicViewPager viewPager = view.findViewById(R.id.viewPager);

        // The cyclic pager gets its dot indicator, the ad adapter and auto-play before its first
        // layout pass.
        viewPager.setDotIndicator(view.findViewById(R.id.indicator));

        this.mADSlideAdapter = new ADSlideAdapter();
        viewPager.setAdapter(this.mADSlideAdapter);
        this.mADSlideAdapter.notifyDataSetChanged();

        viewPager.setEnableAutoPlay(true);

        // Runs once, because the listener removes itself first. After the first layout the pager's
        // height is pinned to the measured height of the first child inside its first page view,
        // and its width to its current width.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                params.width = viewPager.getWidth();
                params.height = ((ViewGroup) viewPager.getChildAt(0)).getChildAt(0).getHeight();

                viewPager.setLayoutParams(params);
            }
        });

        // ad title
        this.mADNoDeviceTitle = view.findViewById(R.id.adv_no_buy_title);
        this.mADNoDeviceTitle.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Null arguments keep the layout's title text and make a tap open the default shop link
        // from resources.
        this.setADNoDevice(null, null, null);

        TextView alreadyBuy = view.findViewById(R.id.already_buy);
        alreadyBuy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Tapping the "already bought" link runs a P2P search from the no-device screen after the
        // Wi-Fi check. A matching peer leads to MSG_P2P_DISCOVER_SUCCESSFUL, which switches the
        // containers.
        alreadyBuy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkWifiStateAndRun(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The timeout is queued before discovery starts, so a fast peer callback
                        // can still remove it. If no matching peer arrives within 5 seconds, the
                        // handler dismisses the progress dialog and shows the not-found dialog.
                        mEventHandler.sendEmptyMessageDelayed(MSG_P2P_DISCOVER_FAILED, 5000);
                        mP2PManager.discoverPeers(null);

                        mProgressDialog.setMessage(getString(R.string.searching));
                        mProgressDialog.show();
                    }
                });
            }
        });

        this.mHasDeviceContainer = view.findViewById(R.id.has_device);
        this.mDeviceSpinner = view.findViewById(R.id.devices);
        mEmptyView = view.findViewById(R.id.empty_view);
        this.mSearch = view.findViewById(R.id.search);
        // The search button clears the list, starts the button's progress with 5 as its argument
        // and asks for peers. No handler timeout is posted here; when the button's progress ends,
        // its listener replaces the empty-view text.
        this.mSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkWifiStateAndRun(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mDeviceAdapter.clearDevice();
                        mSearch.startProgress(5);
                        mP2PManager.discoverPeers(null);
                    }
                });
            }
        });
        // Drives the spinner's empty view: "searching" while progress runs, then a not-found
        // sentence followed by a tappable install-help link.
        this.mSearch.setOnProgressListener(new ProgressButton.ProgressListener()
        {
            @Override
            public void onProgressStatusChanged(boolean started)
            {
                // The callback can arrive after the fragment has detached, when getString would
                // throw because there is no context.
                if (!isAdded())
                {
                    return;
                }

                if (started)
                {
                    mEmptyView.setText(R.string.searching);
                }
                else
                {
                    String normal = getString(R.string.no_easy_steam_found);
                    String highLight = getString(R.string.how_to_install);
                    // The span covers exactly the appended part. For example, a 17-character
                    // normal string and a 14-character highlight give a span from 17 to 31 in the
                    // 31-character combined text.
                    int start = normal.length();
                    int end = start + highLight.length();

                    Spannable spannable = new SpannableString(normal + highLight);
                    spannable.setSpan(new ClickableSpan()
                    {
                        @Override
                        public void onClick(View widget)
                        {
                            HelpActivity.launch(getContext(), "https://help.example/easystream/install.html");
                        }

                        @Override
                        public void updateDrawState(TextPaint ds)
                        {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(true);
                        }
                    }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    mEmptyView.setText(spannable);
                    // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
                    mEmptyView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });

        // settings
        View settings = view.findViewById(R.id.settings);
        ImageView icon = settings.findViewById(R.id.operator_icon);
        icon.setImageResource(R.mipmap.settings);
        TextView title = settings.findViewById(R.id.operator_title);
        title.setText(R.string.setting);

        // Settings starts the configuration chain: Wi-Fi check, UPnP search for the selected
        // device, then the Wi-Fi fallback if that search times out.
        settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                configDevice();
            }
        });

        // mirror screen
        View screen = view.findViewById(R.id.screen);
        icon = screen.findViewById(R.id.operator_icon);
        icon.setImageResource(R.mipmap.icon_mirror_to_pc);
        title = screen.findViewById(R.id.operator_title);
        title.setText(R.string.mirror_screen);

        screen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // First tries the platform's Wi-Fi display settings action. When no activity
                // handles it, startActivity throws and control moves to screens specific to a few
                // manufacturers, matched case-insensitively against either Build.MANUFACTURER or
                // Build.BRAND.
                try
                {
                    startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));
                }
                catch (Exception e)
                {
                    try
                    {
                        if (Build.MANUFACTURER.equalsIgnoreCase("htc") || Build.BRAND.equalsIgnoreCase("htc"))
                        {
                            startActivity(new Intent("com.htc.wifidisplay.CONFIGURE_MODE_NORMAL"));
                        }
                        else if (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.BRAND.equalsIgnoreCase("samsung"))
                        {
                            try
                            {
                                startActivity(new Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG"));
                            }
                            catch (Exception innerE)
                            {
                                // If that manufacturer's picker action cannot be started, an
                                // explicit component of another package is tried; if that also
                                // throws, the outer catch shows the warning dialog.
                                Intent intent = new Intent();
                                intent.setClassName("com.samsung.android.smartmirroring", "com.samsung.android.smartmirroring.CastingDialog");
                                startActivity(intent);
                            }
                        }
                        else if (Build.MANUFACTURER.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("huawei"))
                        {
                            Intent intent = new Intent("com.huawei.android.airsharing.action.ACTION_DEVICE_SELECTOR");
                            intent.setClassName("com.huawei.android.airsharing", "com.huawei.android.airsharing.player.DeviceListActivity");
                            startActivity(intent);
                        }
                        else
                        {
                            // Any other manufacturer, and any exception from the fallbacks above,
                            // ends in the warning dialog.
                            showWarningDialog();
                        }
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();

                        showWarningDialog();
                    }
                }
            }

            // Builds a dialog whose text names the selected device. For the listed manufacturers,
            // it appends a blank line and a tappable link to a help page chosen for that
            // manufacturer; otherwise it shows plain text.
            private void showWarningDialog()
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                TextView textView = new TextView(getContext());
                String text = getString(R.string.can_not_show_wifi_display);
                // mCurrentDevice is set here because this button sits in the operator container,
                // which becomes visible only after a spinner selection.
                text = text.replace("[device_name]", mCurrentDevice.mName);
                String pageToGo = null;
                if (Build.MANUFACTURER.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("huawei"))
                {
                    pageToGo = "https://help.example/easystream/mirror/huawei.html";
                }
                else if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi") || Build.BRAND.equalsIgnoreCase("xiaomi"))
                {
                    pageToGo = "https://help.example/easystream/mirror/xiaomi.html";
                }
                else if (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.BRAND.equalsIgnoreCase("samsung"))
                {
                    pageToGo = "https://help.example/easystream/mirror/sumsung.html";
                }
                else if (Build.MANUFACTURER.equalsIgnoreCase("oppo") || Build.BRAND.equalsIgnoreCase("oppo"))
                {
                    pageToGo = "https://help.example/easystream/mirror/oppo.html";
                }
                else if (Build.MANUFACTURER.equalsIgnoreCase("vivo") || Build.BRAND.equalsIgnoreCase("vivo"))
                {
                    pageToGo = "https://help.example/easystream/mirror/vivo.html";
                }
                else if (Build.MANUFACTURER.equalsIgnoreCase("meizu") || Build.BRAND.equalsIgnoreCase("meizu"))
                {
                    pageToGo = "https://help.example/easystream/mirror/meizu.html";
                }

                String hyperLink = null;
                if (!TextUtils.isEmpty(pageToGo))
                {
                    // Copied into a fresh local because the anonymous span may only capture an
                    // effectively final variable, and pageToGo is reassigned above.
                    String url = pageToGo;
                    text += "\n\n";
                    hyperLink = getString(R.string.where_can_i_found_it);
                    // The link starts right after the two appended newlines. For a 40-character
                    // message, start is 42 once the newlines are added, and end is 42 plus the
                    // link text's length.
                    int start = text.length();
                    int end = start + hyperLink.length();

                    Spannable spannable = new SpannableString(text + hyperLink);
                    spannable.setSpan(new ClickableSpan()
                    {
                        @Override
                        public void onClick(View widget)
                        {
                            HelpActivity.launch(getContext(), url);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds)
                        {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(true);
                        }
                    }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    textView.setText(spannable);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                else
                {
                    textView.setText(text);
                }

                // A 20 dp padding is converted to pixels for the current screen density; the
                // bottom is left at 0 above the dialog's buttons.
                int padding = CommonUtil.dip2px(getContext(), 20);
                textView.setPadding(padding, padding, padding, 0);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                builder.setView(textView);
                builder.setPositiveButton(R.string.btn_ok, null);
                builder.create().show();
            }
        });

        // mirror media
        View medias = view.findViewById(R.id.medias);
        icon = medias.findViewById(R.id.operator_icon);
        icon.setImageResource(R.mipmap.icon_mirror_media);
        title = medias.findViewById(R.id.operator_title);
        title.setText(R.string.mirror_media);
        medias.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the media screen and finishes the hosting activity, so going back from the
                // media screen does not return here.
                startActivity(new Intent(EasyStreamFragment.this.getActivity(), MirrorMediaActivity.class));
                EasyStreamFragment.this.getActivity().finish();
            }
        });

        // ad
        this.mADIcon = view.findViewById(R.id.adv_icon);
        this.mADTitle = view.findViewById(R.id.adv_title);
        this.mADTitle.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.setAD(null, null, null);

        // Neither back nor an outside touch cancels it, so it stays until EventHandler or one of
        // the delayed UI runnables dismisses it.
        this.mProgressDialog = new ProgressDialog(getContext());
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setCanceledOnTouchOutside(false);

        this.mDeviceAdapter = new DeviceAdapter();
        this.mDeviceSpinner.setAdapter(this.mDeviceAdapter);

        final View operators = view.findViewById(R.id.operator_container);

        // A selection stores the chosen device and reveals the operation buttons; with nothing
        // selected they stay invisible, so settings and mirroring cannot start without a device.
        this.mDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                mCurrentDevice = (EasyStreamDevice) mDeviceSpinner.getSelectedItem();
                operators.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                operators.setVisibility(View.INVISIBLE);
            }
        });

        // The spinner shows this view while the adapter is empty; the progress listener above
        // switches its text between searching and not found.
        this.mDeviceSpinner.setEmptyView(this.mEmptyView);

        // Assigns the persisted flag to mHasDevice and branches on it. A known device shows the
        // device screen with operations hidden and immediately triggers a search through the
        // button, which goes through the Wi-Fi check.
        if (this.mHasDevice = MirrorApplication.getInstance().hasEasyStream())
        {
            this.mNoDeviceContainer.setVisibility(View.INVISIBLE);
            this.mHasDeviceContainer.setVisibility(View.VISIBLE);

            operators.setVisibility(View.INVISIBLE);

            this.mSearch.performClick();
        }
        else
        {
            this.mNoDeviceContainer.setVisibility(View.VISIBLE);
            this.mHasDeviceContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Each call replaces the click listener. A null url falls back to the shop link string
     * resource, and a null title leaves the current text.
     */
    private void setADNoDevice(final String url, String title, String highLight)
    {
        if (title != null)
        {
            this.mADNoDeviceTitle.setText(title);
        }
        this.mADNoDeviceTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppUtil.openShopLink(getContext(), url == null ? getString(R.string.URL_EASY_STREAM) : url);
            }
        });
    }

    /**
     * Same contract as setADNoDevice, applied to the title shown on the device screen.
     */
    private void setAD(final String url, String title, String highLight)
    {
        if (title != null)
        {
            this.mADTitle.setText(title);
        }

        this.mADTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppUtil.openShopLink(getContext(), url == null ? getString(R.string.URL_EASY_STREAM) : url);
            }
        });
    }

    /**
     * Runs the action at once if Wi-Fi is on. Otherwise it asks only while the fragment is
     * resumed; when not resumed, the action is dropped without any dialog.
     */
    private void checkWifiStateAndRun(final Runnable runnable)
    {
        if (this.mWifiManager.isWifiEnabled())
        {
            runnable.run();
        }
        else if(this.isResumed())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setMessage(R.string.need_enable_wifi);
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // When setWifiEnabled returns false, nothing further happens and the action
                    // never runs.
                    if (mWifiManager.setWifiEnabled(true))
                    {
                        mProgressDialog.setMessage(getString(R.string.enabling));
                        mProgressDialog.show();

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // A fixed 3-second wait on a background thread gives the radio
                                    // time to come up; Wi-Fi state is not checked again before the
                                    // action runs.
                                    Thread.sleep(3000);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }

                                // After detaching, getActivity would return null, so the UI work
                                // is skipped entirely.
                                if (isAdded())
                                {
                                    EasyStreamFragment.this.getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            mProgressDialog.dismiss();

                                            runnable.run();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        }
    }

    /**
     * Entry point of the settings flow; onActivityResult also calls it again after the user
     * returns from the Wi-Fi picker.
     */
    private void configDevice()
    {
        this.checkWifiStateAndRun(new Runnable()
        {
            @Override
            public void run()
            {
                searchByUPNP();
            }
        });
    }

    /**
     * Shows the dialog, queues the 5-second failure timeout, then starts a fresh UPnP search for
     * AV transport devices with 5 as the search argument. Matches arrive in mUPNPDeviceListener,
     * and both the match and the timeout end in EventHandler, which destroys the manager.
     */
    private void searchByUPNP()
    {
        this.mProgressDialog.setMessage(this.getString(R.string.connecting));
        this.mProgressDialog.show();

        this.mEventHandler.sendEmptyMessageDelayed(MSG_UPNP_DISCOVER_FAILED, 5000);

        this.mUPNPDeviceManager.init();
        this.mUPNPDeviceManager.registerDeviceChangeListener(this.mUPNPDeviceListener);
        this.mUPNPDeviceManager.search(DlnaManager.avTransportType, 5);
    }

    /**
     * Fallback once the UPnP search times out. Recent Android versions return Wi-Fi scan results
     * only when location is enabled and a location permission is held, so both are checked before
     * scanning.
     */
    private void checkWiFiToConnect()
    {
        // check location service
        LocationManager lm = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Either the network or the GPS provider being enabled counts as location being on.
        if (lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled( LocationManager.GPS_PROVIDER))
        {
            // Either location permission is enough to scan here, but the grant dialog requests
            // only fine location, and onRequestPermissionsResult reacts only to that one.
            if (PermissionUtil.hasPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) || PermissionUtil.hasPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                this.scanWiFi();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setMessage(R.string.need_location_permission);
                builder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Request code 0; the result handler ignores the code and looks for the
                        // fine-location entry by name instead.
                        PermissionUtil.requestPermission(getActivity(), EasyStreamFragment.this, Manifest.permission.ACCESS_FINE_LOCATION, 0);
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, null);
                builder.create().show();
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setMessage(R.string.need_location_service);
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Opens location source settings, or general settings if no activity handles
                    // that action. Either way the return comes back through onActivityResult,
                    // which repeats this check.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    try
                    {
                        EasyStreamFragment.this.startActivityForResult(intent, REQUEST_CODE_LOCATION_SERVICE);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        intent.setAction(Settings.ACTION_SETTINGS);

                        try
                        {
                            EasyStreamFragment.this.startActivityForResult(intent, REQUEST_CODE_LOCATION_SERVICE);
                        }
                        catch (Exception e2)
                        {
                            e2.printStackTrace();
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Before Android M, permissions are granted at install time, so no runtime result is
        // expected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }

        // Empty arrays come back when the request is interrupted; mismatched lengths are ignored
        // as well.
        if (permissions.length == 0 || grantResults.length == 0 || permissions.length != grantResults.length)
        {
            return;
        }

        // The first granted fine-location entry starts a single scan; the break stops a second
        // scan from starting.
        for (int i = 0; i < permissions.length; ++i)
        {
            if (TextUtils.equals(Manifest.permission.ACCESS_FINE_LOCATION, permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                this.scanWiFi();
                break;
            }
        }
    }

    /**
     * The receiver is registered before startScan, so a results broadcast cannot arrive unheard.
     * It stays registered until EventHandler handles one of the scan messages, or until onDestroy.
     */
    private void scanWiFi()
    {
        // scan wifi
        this.mProgressDialog.setMessage(getString(R.string.connecting));
        this.mProgressDialog.show();

        this.mEventHandler.sendEmptyMessageDelayed(MSG_WIFI_SCAN_FAILED, 5000);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        this.getContext().registerReceiver(this.mWiFiScanReceiver, filter);
        this.mWifiManager.startScan();
    }

    /**
     * True means the selected device's network showed up in the scan: the user is asked to join
     * it, with a link about finding its new password. False means it was absent, and the user is
     * asked to join another network. The positive button opens a network picker that returns
     * through REQUEST_CODE_CONFIG_WIFI.
     */
    private void showConnectToWiFiDialog(boolean showHowToGetNewPassword)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

        TextView textView = new TextView(getContext());

        String normalText;
        String hyperLink;
        int start;
        int end;
        Spannable spannable;
        if (showHowToGetNewPassword)
        {
            normalText = getString(R.string.tip_connect_to_easy_stream_ap);
            // The placeholder is replaced with the selected device's name, which is also the SSID
            // the scan matched.
            normalText = normalText.replace("[device_name]", this.mCurrentDevice.mName);
            normalText += "\n\n";
            hyperLink = getString(R.string.where_is_new_password);
            start = normalText.length();
            end = start + hyperLink.length();

            spannable = new SpannableString(normalText + hyperLink);
            spannable.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    HelpActivity.launch(getContext(), "https://help.example/easystream/check_password.html");
                }

                @Override
                public void updateDrawState(TextPaint ds)
                {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        else
        {
            normalText = getString(R.string.tip_connect_to_another_wifi);
            normalText += "\n\n";
            hyperLink = getString(R.string.which_wifi_to_connect);
            start = normalText.length();
            end = start + hyperLink.length();

            spannable = new SpannableString(normalText + hyperLink);
            spannable.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    HelpActivity.launch(getContext(), "https://help.example/easystream/connect_which_wifi.html");
                }

                @Override
                public void updateDrawState(TextPaint ds)
                {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        int padding = CommonUtil.dip2px(this.getContext(), 20);
        textView.setPadding(padding, padding, padding, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        builder.setView(textView);
        builder.setPositiveButton(R.string.config_phone_wifi, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent();
                // A picker action is tried first; if no activity handles it, standard Wi-Fi
                // settings opens with the same request code.
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                try
                {
                    EasyStreamFragment.this.startActivityForResult(intent, REQUEST_CODE_CONFIG_WIFI);
                }
                catch (ActivityNotFoundException e)
                {
                    intent.setAction(Settings.ACTION_WIFI_SETTINGS);

                    try
                    {
                        EasyStreamFragment.this.startActivityForResult(intent, REQUEST_CODE_CONFIG_WIFI);
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code is ignored.
        switch (requestCode)
        {
            case REQUEST_CODE_LOCATION_SERVICE:
                this.checkWiFiToConnect();
                break;
            case REQUEST_CODE_CONFIG_WIFI:
                // The phone may still be joining the chosen network, so a 3-second background wait
                // comes before configDevice runs again. This closes the loop: configDevice, UPnP
                // timeout, scan, network dialog, picker, and configDevice again.
                this.mProgressDialog.setMessage(getString(R.string.connecting));
                this.mProgressDialog.show();

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        if (isAdded())
                        {
                            EasyStreamFragment.this.getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mProgressDialog.dismiss();

                                    configDevice();
                                }
                            });
                        }
                    }
                }).start();
                break;
        }
    }

    /**
     * The UPnP manager calls onDeviceAdded for each device its search finds; a match cancels the
     * UPnP timeout and posts the device's base-URL host through the handler.
     */
    private DeviceManager.DeviceChangeListener mUPNPDeviceListener = new DeviceManager.DeviceChangeListener()
    {
        @Override
        public void onDeviceAdded(Device device)
        {
            String friendlyName = device.getDetails().getFriendlyName();
            // The match is by substring: a selected name "ES-1" matches the friendly name "ES-1
            // Renderer". Devices that do not match are ignored, so the timeout still fires if no
            // match arrives.
            if (friendlyName.contains(EasyStreamFragment.this.mCurrentDevice.mName))
            {
                EasyStreamFragment.this.mEventHandler.removeMessages(MSG_UPNP_DISCOVER_FAILED);
                EasyStreamFragment.this.mEventHandler.sendMessage(EasyStreamFragment.this.mEventHandler.obtainMessage(MSG_UPNP_DISCOVER_SUCCESSFUL, device.getDetails().getBaseURL().getHost()));
            }
        }

        @Override
        public void onDeviceRemoved(Device device, boolean force)
        {

        }
    };

    /**
     * Runs for each scan-results broadcast. It cancels the scan timeout and then posts exactly one
     * of three messages: failed on a null or empty list, device when an SSID equals the selected
     * name exactly, or the full list otherwise.
     */
    private BroadcastReceiver mWiFiScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
            {
                EasyStreamFragment.this.mEventHandler.removeMessages(MSG_WIFI_SCAN_FAILED);

                List<ScanResult> results = EasyStreamFragment.this.mWifiManager.getScanResults();
                if (results == null || results.isEmpty())
                {
                    // An empty result is reported at once as the same failure code the timeout
                    // uses, so EventHandler treats both alike.
                    EasyStreamFragment.this.mEventHandler.sendEmptyMessage(MSG_WIFI_SCAN_FAILED);
                }
                else
                {
                    ScanResult scanResultToConnect = null;
                    for (ScanResult result : results)
                    {
                        if (result.SSID.equals(EasyStreamFragment.this.mCurrentDevice.mName))
                        {
                            scanResultToConnect = result;
                            break;
                        }
                    }

                    if (scanResultToConnect != null)
                    {
                        EasyStreamFragment.this.mEventHandler.sendMessage(EasyStreamFragment.this.mEventHandler.obtainMessage(MSG_WIFI_SCAN_DEVICE, scanResultToConnect));
                    }
                    else
                    {
                        EasyStreamFragment.this.mEventHandler.sendMessage(EasyStreamFragment.this.mEventHandler.obtainMessage(MSG_WIFI_SCAN_LIST, results));
                    }
                }
            }
        }
    };

    /**
     * Runs each outcome on the UI thread. It does nothing once the fragment is detached, and
     * otherwise dismisses the shared progress dialog before acting on the code.
     */
    private class EventHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (!isAdded())
            {
                return;
            }

            mProgressDialog.dismiss();

            switch (msg.what)
            {
                case MSG_UPNP_DISCOVER_FAILED:
                case MSG_UPNP_DISCOVER_SUCCESSFUL:
                    // The search is torn down before branching, so both the timeout and a match
                    // release it. A timeout continues to the Wi-Fi fallback; a match opens the
                    // settings screen with the host string.
                    EasyStreamFragment.this.mUPNPDeviceManager.unregisterDeviceChangeListener(mUPNPDeviceListener);
                    EasyStreamFragment.this.mUPNPDeviceManager.destroy();

                    if (msg.what == MSG_UPNP_DISCOVER_FAILED)
                    {
                        checkWiFiToConnect();
                    }
                    else
                    {
                        jumpToSettingActivity((String) msg.obj);
                    }
                    break;
                case MSG_P2P_DISCOVER_FAILED:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EasyStreamFragment.this.getContext());
                    builder.setMessage(R.string.no_easy_steam_found);
                    builder.setPositiveButton(R.string.how_to_install, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            HelpActivity.launch(EasyStreamFragment.this.getContext(), "https://help.example/easystream/install.html");
                        }
                    });
                    builder.setNegativeButton(R.string.close, null);
                    builder.create().show();
                }
                    break;
                // Only switches the containers; the spinner has already been filled by
                // onP2PDeviceListChanged.
                case MSG_P2P_DISCOVER_SUCCESSFUL:
                    EasyStreamFragment.this.mNoDeviceContainer.setVisibility(View.INVISIBLE);
                    EasyStreamFragment.this.mHasDeviceContainer.setVisibility(View.VISIBLE);
                    break;
                case MSG_WIFI_SCAN_FAILED:
                case MSG_WIFI_SCAN_DEVICE:
                case MSG_WIFI_SCAN_LIST:
                    // All three scan outcomes unregister the receiver, so a later scanWiFi can
                    // register it again.
                    EasyStreamFragment.this.getContext().unregisterReceiver(EasyStreamFragment.this.mWiFiScanReceiver);

                    if (msg.what == MSG_WIFI_SCAN_FAILED)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EasyStreamFragment.this.getContext());
                        builder.setMessage(R.string.no_available_wifi_and_device);
                        builder.setPositiveButton(R.string.btn_ok, null);
                        builder.create().show();
                    }
                    else if (msg.what == MSG_WIFI_SCAN_DEVICE)
                    {
                        showConnectToWiFiDialog(true);
                    }
                    else
                    {
                        showConnectToWiFiDialog(false);
                    }
                    break;
            }
        }
    }

    /**
     * Supplies ad slides to the cyclic pager. By default it uses four bundled images and picks the
     * localized set in the constructor. When mImages is non-null, images load from it through
     * Glide and tap targets come from mUrls.
     */
    private class ADSlideAdapter extends CyclicPagerAdapter
    {
        private int[] mDefault = {R.mipmap.ad_es_1_en, R.mipmap.ad_es_2_en, R.mipmap.ad_es_3_en, R.mipmap.ad_es_4_en};

        private List<String> mImages = null;
        private List<String> mUrls = null;

        public ADSlideAdapter()
        {
            if (MirrorApplication.getInstance().isChineseLocale())
            {
                this.mDefault = new int[] {R.mipmap.ad_es_1, R.mipmap.ad_es_2, R.mipmap.ad_es_3, R.mipmap.ad_es_4};
            }
        }

        @Override
        public int getRealCount()
        {
            // The count before any cyclic wrapping. The positions passed to instantiateRealItem
            // index into whichever source supplied this count.
            return this.mImages != null ? this.mImages.size() : this.mDefault.length;
        }

        @Override
        public Object instantiateRealItem(ViewGroup container, final int position)
        {
            View view = LayoutInflater.from(EasyStreamFragment.this.getContext()).inflate(R.layout.item_ad_slide, container, false);
            ImageView imageView = view.findViewById(R.id.image);

            if (this.mImages != null)
            {
                Glide.with(EasyStreamFragment.this.getContext()).load(this.mImages.get(position)).into(imageView);

                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A single URL serves every slide. With four URLs, slide 2 opens
                        // mUrls.get(2).
                        AppUtil.openShopLink(EasyStreamFragment.this.getContext(), ADSlideAdapter.this.mUrls.size() == 1 ? ADSlideAdapter.this.mUrls.get(0) : ADSlideAdapter.this.mUrls.get(position));
                    }
                });
            }
            else
            {
                imageView.setImageResource(this.mDefault[position]);

                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppUtil.openShopLink(EasyStreamFragment.this.getContext(), EasyStreamFragment.this.getString(R.string.URL_EASY_STREAM));
                    }
                });
            }

            // The adapter adds the page to the container itself and returns the page view as its
            // key.
            container.addView(view);
            return view;
        }
    }

    /**
     * A LinkedHashSet keeps peers in discovery order for spinner positions and drops duplicates
     * through EasyStreamDevice equality. Repeated peer updates therefore do not add the same
     * device twice.
     */
    private class DeviceAdapter extends BaseAdapter
    {
        private LinkedHashSet<EasyStreamDevice> mDevices;

        DeviceAdapter()
        {
            this.mDevices = new LinkedHashSet<>();
        }

        void addDevice(WifiP2pDevice device)
        {
            // Adding a device whose address is already present keeps the existing entry, including
            // its earlier name, because HashSet.add does not replace.
            this.mDevices.add(new EasyStreamDevice(device));
            this.notifyDataSetChanged();
        }

        void clearDevice()
        {
            this.mDevices.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return this.mDevices.size();
        }

        @Override
        public EasyStreamDevice getItem(int position)
        {
            // Walks the set to the requested position, so each lookup is linear; a position past
            // the end returns null. With entries A, B, C, position 1 skips A at index 0 and
            // returns B.
            Iterator<EasyStreamDevice> iterator = this.mDevices.iterator();

            int index = 0;
            while (iterator.hasNext())
            {
                EasyStreamDevice device = iterator.next();
                if (position == index++)
                {
                    return device;
                }
            }

            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; selection reads items by position through getSelectedItem.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // A recycled row reuses the holder stored in its tag; a new row inflates the layout
            // and caches its name view.
            if (convertView != null)
            {
                holder = (ViewHolder) convertView.getTag();
            }
            else
            {
                convertView = LayoutInflater.from(EasyStreamFragment.this.getContext()).inflate(R.layout.item_easy_stream_device, parent, false);
                holder = new ViewHolder();
                holder.mName = convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            }

            holder.mName.setText(this.getItem(position).mName);

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // Same holder pattern as getView, but with the layout used for the open drop-down
            // list.
            ViewHolder holder;

            if (convertView != null)
            {
                holder = (ViewHolder) convertView.getTag();
            }
            else
            {
                convertView = LayoutInflater.from(EasyStreamFragment.this.getContext()).inflate(R.layout.item_easy_stream_device_drop_down, parent, false);
                holder = new ViewHolder();
                holder.mName = convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            }

            holder.mName.setText(this.getItem(position).mName);

            return convertView;
        }

        private class ViewHolder
        {
            TextView mName;
        }
    }

    /**
     * A discovered peer as shown in the spinner. Identity is its P2P device address alone, while
     * the name is the display text and the key that other flows match.
     */
    private class EasyStreamDevice
    {
        String mName;
        String mAddress;

        EasyStreamDevice(WifiP2pDevice device)
        {
            this.mName = device.deviceName;
            this.mAddress = device.deviceAddress;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }

            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            EasyStreamDevice that = (EasyStreamDevice) o;
            // Two devices are equal when their addresses are equal, regardless of name;
            // Objects.equals also treats two null addresses as equal.
            return Objects.equals(this.mAddress, that.mAddress);
        }

        @Override
        public int hashCode()
        {
            // Hashes the address only, which keeps it consistent with equals for the set.
            return Objects.hash(this.mAddress);
        }
    }

    /**
     * Passes the host from the UPnP base URL, the selected device's name and the phone's current
     * SSID to the settings screen under fixed keys.
     */
    private void jumpToSettingActivity(String ip)
    {
        Intent intent = new Intent(getContext(), EasyStreamSettingActivity.class);
        intent.putExtra("key_ip", ip);
        intent.putExtra("key_name", this.mCurrentDevice.mName);
        intent.putExtra("key_ssid", NetworkUtil.getInstance().getSSID());
        startActivity(intent);
    }

    /**
     * Part of the WifiP2PListener contract; changes to this phone's own P2P device are not used
     * here.
     */
    @Override
    public void onP2PSelfDeviceChanged(WifiP2pDevice device)
    {

    }

    /**
     * Ignores null or empty lists and detached states, so a list that becomes empty leaves the
     * spinner as it was; only the search button clears it. The remaining work runs on the UI
     * thread because it touches the adapter and the handler.
     */
    @Override
    public void onP2PDeviceListChanged(final Collection<WifiP2pDevice> devices)
    {
        if (devices == null || devices.isEmpty() || !isAdded())
        {
            return;
        }

        this.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (WifiP2pDevice device : devices)
                {
                    // Only peers whose name contains the fixed marker string are added to the
                    // spinner.
                    if (device.deviceName.contains("Nero-Easy-Stream"))
                    {
                        EasyStreamFragment.this.mDeviceAdapter.addDevice(device);
                    }
                }

                // Runs once per fragment while mHasDevice is false. It persists the flag, cancels
                // the P2P timeout and posts success; when the fragment started with the flag
                // already set, matches only fill the spinner.
                if (!EasyStreamFragment.this.mHasDevice && !EasyStreamFragment.this.mDeviceAdapter.isEmpty())
                {
                    EasyStreamFragment.this.mHasDevice = true;
                    MirrorApplication.getInstance().setHasEasyStream(true);

                    EasyStreamFragment.this.mEventHandler.removeMessages(MSG_P2P_DISCOVER_FAILED);
                    EasyStreamFragment.this.mEventHandler.sendEmptyMessage(MSG_P2P_DISCOVER_SUCCESSFUL);
                }
            }
        });
    }

    /**
     * Wi-Fi Direct on or off changes are ignored by this screen.
     */
    @Override
    public void onP2PEnableChanged(boolean enable)
    {

    }

    /**
     * Discovery start and stop are ignored; the search button's own progress and the handler
     * timeout decide what is shown.
     */
    @Override
    public void onP2PDiscoveringChanged(boolean start)
    {

    }

    /**
     * Connection changes are ignored; this screen uses peers only for listing, and reaches the
     * device over UPnP or Wi-Fi instead.
     */
    @Override
    public void onP2PConnectionChanged(boolean connected, WifiP2pInfo connectionInfo, WifiP2pDevice device)
    {

    }
}
