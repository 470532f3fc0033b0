/*
 * Shows a grid of media categories for sending files to one target device. It checks storage or
 * media permissions before opening the matching picker, and turns transfer events into progress
 * updates, dialogs and toasts. The constructor that takes a device gets a transfer object from
 * FileTransferManager; the no-argument constructor leaves both the device and the transfer null,
 * so most paths check for null. Views are bound and the fragment registers with the default
 * EventBus in onViewCreated, then unregisters in onDestroyView, so events are handled only while
 * views exist. The allowRating flag is shared between event handling and updateProgressUi and
 * decides whether a rate-me prompt may appear after a finished batch.
 */
package com.obtazo.swiftlink.mirror.fragment;

import app.adapters.DashboardAdapter;

import app.util.ToastHelper;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.FileSizeUtils;

import androidx.mediarouter.media.MediaRouter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.obtazo.swiftlink.mirror.service.NeroServiceManager;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.FileSendActivity;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferByTargetDevice;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferManager;
import com.obtazo.swiftlink.mirror.digitalgallery.SendFileTask;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.dashboard.DashboardItem;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilePickerActivity;

import app.popup.RateMeDialog;

import app.filetransfer.FileSendType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.ThreadMode;

public class SendFileFragment extends Fragment
{

    private GridView fileGrid;
    private DashboardAdapter dashboardAdapter;
    private ConstraintLayout containerLayout;
    private FileTargetPicker fileTargetPicker;



    /*for progress*/
    private Button retryButton;
    /**
     * Progress-area views are bound in onViewCreated. Methods that touch them, such as
     * updateProgressUi and the event handler, assume the view has been created.
     */
    private Button cancelButton;
    private TextView deviceNameText;
    private RelativeLayout progressContainer;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * The device this screen sends to; events for any other device are ignored by comparing
     * against it. It is null when the fragment is built through newInstance.
     */
    private TargetDeviceInfo targetDevice;
    private ConstraintLayout anchorLayout;
    /**
     * Transfer state obtained from FileTransferManager for targetDevice. Its byte and index
     * counters drive the progress bar and the result messages.
     */
    private FileTransferByTargetDevice transfer;
    private ViewGroup contentGroup;
    /**
     * Set in onAttach when the host implements FileSendCallback, and cleared after its first use
     * in onResume.
     */
    private FileSendCallback resumeCallback;

    private MediaRouter pendingSendState = null;


    protected Logger logger = Logger.getLogger("SendFileFragment");
    Context attachedContext = null;
    /**
     * Gate for the rate-me prompt: any non-OK event clears it, and updateProgressUi(false) or
     * enableRating sets it again.
     */
    private boolean allowRating = true;

    /**
     * Resolves the transfer at once so onCreate and onViewCreated can read its counters. When the
     * framework recreates the fragment through the no-argument constructor, this step is skipped
     * and both fields stay null.
     */
    public SendFileFragment(TargetDeviceInfo deviceInfo)
    {
        targetDevice = deviceInfo;
        transfer = FileTransferManager.getInstance().getOrCreateFileTransferByTargetDevice(targetDevice);
    }

    /**
     * Picks the dialog from the array length. One entry gives a single-message dialog titled with
     * connect_failed; two entries give a two-message dialog titled connect_protocol_error; a null,
     * empty or longer array shows nothing. Every caller in this class passes two entries.
     */
    private void showErrorDialog(String[] errorText)
    {
        if (errorText != null && errorText.length != 0)
        {
            if (errorText.length == 1)
            {
                DialogManager.createMessageDialog(
                        MirrorApplication.getInstance().getString(R.string.connect_failed),
                        errorText[0],
                        getParentFragmentManager());
            } else if (errorText.length == 2)
            {
                DialogManager.createTwoMessageDialog(
                        MirrorApplication.getInstance().getString(R.string.connect_protocol_error),
                        errorText[0],
                        errorText[1],
                        getParentFragmentManager());
            }
        }
    }


    /**
     * Returns whether the picker for itemType may open. The File type always may; from Android 13
     * the answer follows the granular media permissions; below that it uses the single
     * READ_EXTERNAL_STORAGE check, where an exception counts as denied.
     */
    private boolean hasItemPermission(DashboardItem.DashboardItemType itemType)
    {
        if (DashboardItem.DashboardItemType.File == itemType)
        {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            boolean isGrantPhoto = PermissionUtil.hasImagePermission(requireActivity());
            boolean isGrantMusic = PermissionUtil.hasPermission(requireActivity(), Manifest.permission.READ_MEDIA_AUDIO);
            boolean isGrantVideo = PermissionUtil.hasVideoPermission(requireActivity());
            switch (itemType)
            {
                // Photo and Video share one rule: either the image or the video permission is
                // enough. For example, a user who granted only video can still open the photo
                // picker.
                case Photo:
                case Video:
                    return isGrantPhoto || isGrantVideo;
                case Music:
                    return isGrantMusic;
                case File:
                    return isGrantPhoto && isGrantMusic && isGrantVideo;
                // Any other type needs all three media permissions; otherwise the switch breaks
                // out and the method falls through to false.
                default:
                    if (isGrantPhoto && isGrantMusic && isGrantVideo)
                    {
                        return true;
                    }
                    break;
            }


        } else
        {
            try
            {
                return PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Decides whether the permission dialog offers a grant button. From Android 13 it asks
     * MirrorApplication whether the system request can still be shown for that type; below that it
     * logs and always returns true.
     */
    private boolean isAuthorizationButtonNeeded(DashboardItem.DashboardItemType itemType)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            switch (itemType)
            {
                case Photo:
                    return MirrorApplication.getInstance().canShowDialogOn(getActivity());
                case Video:
                    return MirrorApplication.getInstance().canShowVideoPermissionDialog(getActivity());
                case Music:
                    return MirrorApplication.getInstance().canShowAudioPermissionDialog(getActivity());
                // For File, the button appears as soon as one media permission is missing and its
                // request can still be shown, checked in the order image, video, audio. For
                // example, image granted and video denied but still askable gives true.
                case File:
                    boolean isImageGrant = PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES);
                    boolean isMusicGrant = PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_MEDIA_AUDIO);
                    boolean isVideoGranted = PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_MEDIA_VIDEO);

                    if (!isImageGrant && MirrorApplication.getInstance().canShowDialogOn(getActivity()))
                    {
                        return true;
                    } else if (!isVideoGranted && MirrorApplication.getInstance().canShowVideoPermissionDialog(getActivity()))
                    {
                        return true;
                    } else if (!isMusicGrant && MirrorApplication.getInstance().canShowAudioPermissionDialog(getActivity()))
                    {
                        return true;
                    }
                    return false;
                // Types without a dedicated rule always get the button.
                default:
                    return true;
            }

        } else
        {
            boolean isAskPermissionOneTime = false;
            Log.i("permission", "isShowAuthorizationButton - isAskPermissionOneTime:" + isAskPermissionOneTime);

            Log.i("permission", "isShowAuthorizationButton - isPermissionRequest:" + MirrorApplication.getInstance().isPermissionRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE));

            return true;
        }
    }


    /**
     * Chooses the dialog text from itemType, falling back to the generic file text for File and
     * any other type. It then passes the enum name and the button decision to DialogManager.
     */
    public void showPermissionDialog(DashboardItem.DashboardItemType itemType)
    {
        String permissionText = getString(R.string.str_authorize_file);
        boolean isAuthorizationButtonNeeded = isAuthorizationButtonNeeded(itemType);
        if (itemType == DashboardItem.DashboardItemType.Photo)
        {
            permissionText = getString(R.string.str_authorize_photo);
        } else if (itemType == DashboardItem.DashboardItemType.Video)
        {
            permissionText = getString(R.string.str_authorize_video);
        } else if (itemType == DashboardItem.DashboardItemType.Music)
        {
            permissionText = getString(R.string.str_authorize_audio);
        }

        DialogManager.createPermissionGrantDialog(
                getString(R.string.dialog_title_permission),
                permissionText,
                itemType.name(),
                isAuthorizationButtonNeeded, getParentFragmentManager());
    }


    /**
     * Launches the picker that matches the tapped category when hasItemPermission allows it, and
     * shows the permission dialog otherwise. A permitted type outside the four handled ones does
     * nothing.
     */
    private void openItemPicker(DashboardItem item)
    {
        DashboardItem.DashboardItemType type = item.getDashboardItemType();
        if (hasItemPermission(type))
        {
            if (DashboardItem.DashboardItemType.Photo == type)
            {
                FilePickerActivity.startImagePicker(getActivity(), -1, getString(R.string.transfer_picker_title), null, 8);

            } else if (DashboardItem.DashboardItemType.Video == type)
            {
                FilePickerActivity.startVideoPicker(getActivity(), -1, getString(R.string.transfer_picker_title), null, 8);

            } else if (DashboardItem.DashboardItemType.Music == type)
            {
                FilePickerActivity.startAudioPicker(getActivity(), -1, getString(R.string.transfer_picker_title), null, 8);

            } else if (DashboardItem.DashboardItemType.File == type)
            {
                FilePickerActivity.startDocumentPicker(getActivity(), -1, getString(R.string.transfer_picker_title), null, 9);

            }
        } else
        {
            showPermissionDialog(type);
        }
    }

    /**
     * The last category the user tapped, stored by the grid listener before openItemPicker runs.
     */
    private DashboardItem pendingItem = null;

    /**
     * Uses the no-argument constructor, so the result has no target device or transfer and the
     * null checks in the event handler and click listeners apply.
     */
    public static SendFileFragment newInstance() {
        return new SendFileFragment();
    }

    public SendFileFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the host context and, if the host implements FileSendCallback, keeps it as the
     * callback so onResume can notify it once.
     */
    @Override
    public void onAttach(Context context)
    {
        attachedContext = context;
        if (context instanceof FileSendCallback)
        {
            resumeCallback = (FileSendCallback) context;
        }
        super.onAttach(context);
    }

    /**
     * Asks the transfer to check whether it needs a reset before onViewCreated reads its counters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (transfer != null)
        {
            transfer.checkIfNeedReset();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_send_file, container, false);
    }

    /**
     * Unregisters from EventBus along with the view, because the handler writes to views bound in
     * onViewCreated. Registration happens again when a new view is created.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the retry button directly, so it may only be called while the view exists.
     */
    public boolean isRetryVisible()
    {
        return retryButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Delivered on the main thread so it can update views. Only file-type events for targetDevice
     * are handled. After the OK-status branch, each error code is tested in its own if block, so
     * only the block matching errorCode runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaSendEvent(Events.MediaSentEvent mediaSentEvent)
    {
        if (mediaSentEvent.fileSendType != FileSendType.File) return;

        // targetDevice is null for a fragment built through newInstance, so such an instance
        // ignores every event.
        if(targetDevice != null && targetDevice.isEqual(mediaSentEvent.deviceId) )
        {
            // Records the device as the last one used for sending, before any status or error
            // handling.
            MirrorApplication.getInstance().setSendFilesLastUse(targetDevice.getId());
            FileTransferManager.getInstance().isFileTransferFinished(mediaSentEvent.deviceId);
            if (mediaSentEvent.errorCode == DigitalAlbumError.OK)
            {
                if(SendFileTask.FileSendStatus.Sending == mediaSentEvent.status)
                {
                    // Both the bound progress container and a transfer are required; before
                    // onViewCreated, or without a device, the progress update is dropped.
                    if (null != progressContainer && transfer != null)
                    {
                        long totalIndex = transfer.getTotalIndex();
                        long currentIndex = transfer.getCurrentIndex();
                        long totalByte = transfer.getTotalBytes();
                        long currentByte = transfer.getCurrentBytes();
                        Log.d("SendFileFragment", "currentIndex:" + currentIndex + " totalIndex:" + totalIndex + " currentBytes: " + currentByte + " totalBytes:" + totalByte);


                        updateProgressUi(true);

                        // Scale both values down until they fit into the int range of the progress bar
                        long current = currentByte;
                        long total = totalByte;
                        // Example: a total of 5,000,000,000 with 3,000,000,000 sent halves twice
                        // to 1,250,000,000 and 750,000,000, keeping the 60% ratio. Sizes already
                        // within int range pass through unchanged.
                        while (total > Integer.MAX_VALUE)
                        {
                            total /= 2;
                            current /= 2;
                        }
                        progressBar.setMax((int) total);

                        progressBar.setProgress((int) current);

                        // The text uses the unscaled byte counts, so it shows real sizes while
                        // only the bar is scaled.
                        String currentTextSize = FileSizeUtils.formatSizeDecimal(currentByte);
                        String totalTextSize = FileSizeUtils.formatSizeDecimal(totalByte);
                        progressText.setText(currentTextSize + "/" + totalTextSize);
                    }
                }

                if (mediaSentEvent.status == SendFileTask.FileSendStatus.End)
                {
                    // The End status acts only once isAllTasksFinished reports the whole batch
                    // done; earlier End events leave the UI unchanged.
                    if (null != transfer && transfer.isAllTasksFinished())
                    {
                        long currentIndex = transfer.getCurrentIndex();
                        // The [_COUNT_] placeholder in the plural text gets the finished index, so
                        // 4 gives the plural text with 4. A count of exactly one switches to the
                        // singular string.
                        String successText = getString(R.string.str_send_file_success).replace("[_COUNT_]", "" + currentIndex);
                        if (currentIndex == 1)
                        {
                            successText = getString(R.string.str_send_one_file_success);
                        }
                        // Show result
                        try
                        {
                            // The ad check and the rate-me prompt sit in a try block, so an
                            // exception there is logged at info level and does not stop the
                            // progress reset below.
                            if (!MirrorApplication.getInstance().isVipOrAdFree())
                            {
                                NeroServiceManager.getInstance().CheckAds();
                            }

                            ToastHelper.getInstance().showSnackbar(getActivity(), anchorLayout, successText);

                            // The rate-me prompt needs all of these: a batch of at least three
                            // files, allowRating still set, RateMeDialog.shouldShowRateMe()
                            // returning true, a visible fragment, and isSpanish returning false.
                            if (transfer.getTotalIndex() >= 3 && allowRating && RateMeDialog.shouldShowRateMe() && isVisible() && !MirrorApplication.getInstance().isSpanish())
                            {
                                RateMeDialog.getInstance(getActivity(), getActivity().getWindow()).show();
                            }
                        } catch (Exception e)
                        {
                            logger.info("show rateMe error : " + e.toString());
                        }

                        // Resets the counters and hides progress only when the current index has
                        // reached the total.
                        if (transfer.getCurrentIndex() >= transfer.getTotalIndex())
                        {
                            transfer.resetIndex();
                            updateProgressUi(false);
                        }
                    }
                }
            } else
            {
                // Any non-OK code blocks the rate-me prompt. Branches that end in
                // updateProgressUi(false) set it back at once. The timeout, server-close, failure,
                // network, cancel and no-files branches leave it blocked until enableRating or a
                // later hide.
                allowRating = false;
            }

            // The blocks from here through NoPermission share one shape: a two-line dialog naming
            // the device and giving the detail text, then an index reset and hidden progress.
            if (mediaSentEvent.errorCode == DigitalAlbumError.NotEnoughSpace)
            {
                String errorMsg1 = getString(R.string.str_send_failed_not_enough_space).replace("[device_name]", mediaSentEvent.deviceName);
                String errorMsg2 = getString(R.string.str_reason) + " " + mediaSentEvent.getDetailErrorInfo();
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();

                updateProgressUi(false);
            }
            if (mediaSentEvent.errorCode == DigitalAlbumError.InvalidParam)
            {
                String errorMsg1 = getString(R.string.str_send_failed_invalid_param).replace("[device_name]", mediaSentEvent.deviceName);
                String errorMsg2 = getString(R.string.str_reason) + " " + mediaSentEvent.getDetailErrorInfo();
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();

                updateProgressUi(false);
            }

            if (mediaSentEvent.errorCode == DigitalAlbumError.WriteFileFailed)
            {
                String errorMsg1 = getString(R.string.str_send_failed_write_file).replace("[device_name]", mediaSentEvent.deviceName);
                String errorMsg2 = getString(R.string.str_reason) + " " + mediaSentEvent.getDetailErrorInfo();
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();

                updateProgressUi(false);
            }

            if (mediaSentEvent.errorCode == DigitalAlbumError.CreateFileFailed)
            {
                String errorMsg1 = getString(R.string.str_send_failed_create_file).replace("[device_name]", mediaSentEvent.deviceName);
                String errorMsg2 = getString(R.string.str_reason) + " " + mediaSentEvent.getDetailErrorInfo();
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();

                updateProgressUi(false);
            }
            if (mediaSentEvent.errorCode == DigitalAlbumError.ParseJsonFail)
            {
                String errorMsg1 = getString(R.string.str_send_failed_parse_json).replace("[device_name]", mediaSentEvent.deviceName);
                String errorMsg2 = getString(R.string.str_reason) + " " + mediaSentEvent.getDetailErrorInfo();
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();

                updateProgressUi(false);
            }
            if (mediaSentEvent.errorCode == DigitalAlbumError.PathNotExist)
            {
                String errorMsg1 = getString(R.string.str_send_failed_path_not_exist).replace("[device_name]", mediaSentEvent.deviceName);
                String errorMsg2 = getString(R.string.str_reason) + " " + mediaSentEvent.getDetailErrorInfo();
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();

                updateProgressUi(false);
            }

            if (mediaSentEvent.errorCode == DigitalAlbumError.CreateFolderFailed)
            {
                String errorMsg1 = getString(R.string.str_send_failed_create_folder).replace("[device_name]", mediaSentEvent.deviceName);
                String errorMsg2 = getString(R.string.str_reason) + " " + mediaSentEvent.getDetailErrorInfo();
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();

                updateProgressUi(false);
            }

            if (mediaSentEvent.errorCode == DigitalAlbumError.NoPermission)
            {
                String errorMsg1 = getString(R.string.str_send_failed_no_permission).replace("[device_name]", mediaSentEvent.deviceName);
                String errorMsg2 = getString(R.string.str_reason) + " " + mediaSentEvent.getDetailErrorInfo();
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();

                updateProgressUi(false);
            }

            // Unlike the device-side errors, the first line carries errorCodeId instead of the
            // device name, and the second line is labelled as an error message.
            if (mediaSentEvent.errorCode == DigitalAlbumError.UploadFileFailedWithMessage)
            {
                String errorMsg1 = getString(R.string.failed_to) + " " + getString(R.string.str_send_file) + " " + mediaSentEvent.errorCodeId;
                String errorMsg2 = getString(R.string.str_error_message) + " " + mediaSentEvent.getDetailErrorInfo();
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();
                updateProgressUi(false);
            }

            // A timeout keeps the progress area visible in red and shows retry in place of cancel,
            // so the user can resume through transfer.RetryConnection. The bar and buttons are
            // used without null checks, so the view must exist.
            if (mediaSentEvent.errorCode == DigitalAlbumError.NetworkTimeOut)
            {
                String errorMsg1 = getString(R.string.failed_to);
                String errorMsg2 = getString(R.string.str_reason) + " {" + getString(R.string.error_timeout_popup) + "}";
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();
                if (null != progressContainer) progressContainer.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);

                progressText.setVisibility(View.VISIBLE);
                progressText.setTextColor(getResources().getColor(R.color.red));
            }

            // Same retry layout as the timeout case, with the server-closed reason in the dialog.
            if (mediaSentEvent.errorCode == DigitalAlbumError.ServerClose)
            {
                String errorMsg1 = getString(R.string.failed_to);
                String errorMsg2 = getString(R.string.str_reason) + " " + getString(R.string.server_already_closed);
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();
                if (null != progressContainer) progressContainer.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);

                progressText.setVisibility(View.VISIBLE);
                progressText.setTextColor(getResources().getColor(R.color.red));
            }

            // A generic failure keeps the container visible but hides the bar, the text and both
            // buttons, so no retry is offered.
            if (mediaSentEvent.errorCode == DigitalAlbumError.Failed)
            {
                String errorMsg1 = getString(R.string.failed_to);
                String errorMsg2 = getString(R.string.str_reason) + " {" + getString(R.string.str_socket_closed) + "}";
                showErrorDialog(new String[]{errorMsg1, errorMsg2});

                if (null != transfer) transfer.resetIndex();
                if (null != progressContainer) progressContainer.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);

                progressText.setVisibility(View.GONE);
                progressText.setTextColor(getResources().getColor(R.color.red));
            }

            // Network and port-lookup failures show a short toast instead of a dialog, and offer
            // retry as in the timeout case.
            if (mediaSentEvent.errorCode == DigitalAlbumError.Network || mediaSentEvent.errorCode == DigitalAlbumError.GetPort)
            {
                if (null != transfer) transfer.resetIndex();
                if (null != progressContainer) progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);

                ToastHelper.getInstance().showShortResId(R.string.str_failed_send_right_now);
                progressText.setVisibility(View.VISIBLE);
                progressText.setTextColor(getResources().getColor(R.color.red));
            }

            // Cancel hides the controls but not the container. The summary toast and the counter
            // reset happen only once every task has finished.
            if (mediaSentEvent.errorCode == DigitalAlbumError.Cancel)
            {
                cancelButton.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                if (null != transfer && transfer.isAllTasksFinished())
                {
                    String prefix = getString(R.string.str_send_file_cancel);
                    String successText = getString(R.string.str_send_one_file_success);
                    long currentIndex = transfer.getCurrentIndex();
                    // The summary text depends on how many files got through: 0 gives the no-file
                    // text, 1 the singular text, and 3, for example, the plural text with 3. Each
                    // follows the cancel prefix.
                    if (currentIndex == 0)
                    {
                        successText = getString(R.string.str_no_file_sent);
                    } else if (currentIndex == 1)
                    {
                        successText = getString(R.string.str_send_one_file_success);
                    } else if (currentIndex > 1)
                    {
                        successText = getString(R.string.str_send_file_success).replace("[_COUNT_]", "" + transfer.getCurrentIndex());
                    }
                    ToastHelper.getInstance().showLongText(prefix + " " + successText);

                    transfer.resetIndex();
                }
            }

            // When there are no files to send, this hides the controls and reports that nothing
            // was sent, without resetting the counters.
            if (mediaSentEvent.errorCode == DigitalAlbumError.NoFiles)
            {
                cancelButton.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                ToastHelper.getInstance().showLongText(getString(R.string.str_no_file_sent));
            }

            // An unpaired device is dropped through the search service and progress is cleared.
            // Pairing then restarts through the host activity, which must be a FileSendActivity or
            // the cast throws.
            if (mediaSentEvent.errorCode == DigitalAlbumError.Unpaired)
            {
                DeviceSearchServiceManager.getInstance().getService().unpairDevice(mediaSentEvent.deviceId);

                if (null != transfer) transfer.resetIndex();
                updateProgressUi(false);
                ((FileSendActivity) getActivity()).startPairingForTransfer(targetDevice, transfer);
            }


        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Refreshes the device label on every resume, then calls the host's FileSendCallback. Nulling
     * the callback means later resumes will not call it again unless onAttach sets it anew.
     */
    @Override
    public void onResume()
    {

        super.onResume();
        updateDeviceName();

        MirrorApplication.getInstance().isVipOrAdFree();
        if (resumeCallback != null)
        {
            resumeCallback.onResumed();
            resumeCallback = null;
        }
    }

    /**
     * Binds every view before installing listeners and registering for events, so no handler sees
     * unbound views. When the transfer has no work left (total index not above the current index),
     * the progress area starts hidden; otherwise the layout defaults stay.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        fileGrid = view.findViewById(R.id.file_grid);
        containerLayout = view.findViewById(R.id.fragment_container);

        retryButton = view.findViewById(R.id.retry_btn);
        cancelButton = view.findViewById(R.id.cancel_btn);
        deviceNameText = view.findViewById(R.id.device_name_text);

        progressText = view.findViewById(R.id.progress_text);

        anchorLayout = view.findViewById(R.id.main_content);
        contentGroup = view.findViewById(R.id.contentGroup);
        progressContainer = view.findViewById(R.id.progressContainer);

        if (null != transfer && transfer.getTotalIndex() <= transfer.getCurrentIndex())
        {
            progressContainer.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
        }

        progressBar = view.findViewById(R.id.progressBar);

        // Retry asks the transfer to reconnect and hides its own button at once, so the same
        // button cannot be tapped again meanwhile. Without a transfer the tap does nothing.
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (null != transfer)
                {
                    transfer.RetryConnection();
                    retryButton.setVisibility(View.GONE);
                }
            }
        });

        // This listener only asks the transfer to stop and changes no views itself; the Cancel
        // branch of onMediaSendEvent is where those controls get hidden.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (null != transfer)
                {
                    transfer.CancelConnection();
                }
            }
        });

        initDashboardGrid();
        initEventsAndClicks();
    }

    /**
     * Showing makes cancel, the bar and black text visible and hides retry, which undoes the red
     * retry state of an earlier error. Hiding clears the area and re-enables rating, but leaves
     * retry's visibility as it was.
     */
    public void updateProgressUi(boolean isShow)
    {
        if (isShow)
        {
            cancelButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressText.setTextColor(getResources().getColor(R.color.black));
            retryButton.setVisibility(View.GONE);
        } else
        {
            cancelButton.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            allowRating = true;
        }
    }

    /**
     * Creates the target picker for this device, fills in the device label, and wires the category
     * grid from DashboardItem.getDashboard(); a tap on a category leads to openItemPicker.
     */
    protected void initDashboardGrid()
    {
        fileTargetPicker = new FileTargetPicker(getContext(), targetDevice);

        updateDeviceName();

        dashboardAdapter = new DashboardAdapter(getContext(), DashboardItem.getDashboard());
        fileGrid.setAdapter(dashboardAdapter);

        dashboardAdapter.setListener(new DashboardAdapter.OnDashboardItemClickListener()
        {
            @Override
            public void onItemClick(DashboardItem item)
            {
                pendingItem = item;
                logger.warn("FileTransferUtil in sendFileFrag :" + item.getDashboardItemType());
                openItemPicker(item);
            }
        });
    }

    /**
     * Must run once per created view, paired with the unregister in onDestroyView, because the
     * default EventBus rejects registering the same subscriber twice. Setting a click listener
     * also makes the container clickable, so taps on empty space stop there.
     */
    protected void initEventsAndClicks()
    {
        EventBus.getDefault().register(this);

        containerLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // swallow clicks on the container
            }
        });
    }

    /**
     * Lets callers allow the rate-me prompt again after an error cleared allowRating.
     */
    public void enableRating()
    {
        allowRating = true;
    }


    /**
     * A selection listener that holds the context, the device and the last list passed to
     * onFilesSelected; each new list replaces the previous one rather than adding to it.
     */
    public static class FileTargetPicker implements FilePickerActivity.FileSelectionListener
    {
        private TargetDeviceInfo targetDevice;
        private Context context;
        ArrayList selectedFiles;

        @Override
        public void onFilesSelected(ArrayList selectedFiles)
        {
            this.selectedFiles = selectedFiles;
        }

        public FileTargetPicker(Context context, TargetDeviceInfo targetDevice)
        {
            this.context = context;
            this.targetDevice = targetDevice;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Nothing is written here and the parcel constructor reads nothing, so an instance rebuilt
         * through CREATOR has null context, device and selection.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {

        }

        protected FileTargetPicker(Parcel in)
        {

        }

        public static final Parcelable.Creator<FileTargetPicker> CREATOR = new Parcelable.Creator<FileTargetPicker>()
        {
            @Override
            public FileTargetPicker createFromParcel(Parcel in)
            {
                return new FileTargetPicker(in);
            }

            @Override
            public FileTargetPicker[] newArray(int size)
            {
                return new FileTargetPicker[size];
            }
        };
    }

    /**
     * Implemented by a host activity that wants one notification when this fragment resumes after
     * attaching.
     */
    public interface FileSendCallback
    {
        public void onResumed();
    }

    /**
     * Shows the target's name; with no target, the label keeps its previous text. deviceNameText
     * must already be bound, which onViewCreated does before the first call from
     * initDashboardGrid.
     */
    public void updateDeviceName()
    {
        if (targetDevice != null)
        {
            deviceNameText.setText(targetDevice.getDeviceName());
        }
    }


}
