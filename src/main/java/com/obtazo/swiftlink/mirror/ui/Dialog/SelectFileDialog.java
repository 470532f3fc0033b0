/*
 * Bottom sheet that lists files picked for sending, lets the user remove entries one at a time,
 * and sends what remains to a target device through FileTransferManager. The caller supplies the
 * list, context and target with setData before showing it. When the system recreates the sheet,
 * onCreateView restores the list and the original flag from saved state and asks the host for the
 * target. onFileRemoved edits the list in place and notifies the adapter, and the send button's
 * count follows the list.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import app.adapters.RemoteFileAdapter;

import app.util.FileUtils;
import app.util.ToastHelper;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferManager;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.fragment.SendFileFragment;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SelectFileDialog extends BottomSheetDialogFragment {

    Context context;
    /**
     * Raw list of Uri items, cast back to ArrayList<Uri> when sending. It is the same list object
     * passed to setData, so removals here also change the caller's list.
     */
    ArrayList selectedFiles;

    private RemoteFileAdapter adapter;

    TargetDeviceInfo targetDevice;
    SendFileFragment fragment;
    /**
     * Taken from the fragment's isRetryVisible when the sheet is built with a fragment, passed
     * unchanged to sendFilesByUri, and kept across recreation.
     */
    boolean isOriginal = false;
    /**
     * Lists longer than this get a fixed height; at this count or fewer, the list wraps its
     * content.
     */
    private static int maxVisibleCount = 8;  // Maximum visible files
    private Logger logger = Logger.getLogger("SelectFileDialog");
    /**
     * The system uses the no-argument constructor when it recreates the fragment, which is why
     * onCreateView restores state itself.
     */
    public SelectFileDialog() {}

    public SelectFileDialog(SendFileFragment fragment){
        this.fragment = fragment;
        isOriginal = fragment!=null ? fragment.isRetryVisible() : false;
    }
    // Single event handler: close the dialog
    private void onCancelClicked(View view) {
        dismiss();
    }
    // Single event handler: send file
    private void onSendClicked(View view) {
        // Closes the sheet first, then counts entries whose size from FileUtils.getFileInfo is 0
        // and warns once if there are any. The whole list, empty entries included, is sent when at
        // least one entry has data. With three files of which one is empty, the toast shows and
        // all three are passed on; with all three empty, nothing is sent.
        dismiss();
        if(targetDevice != null) {
            int invalidCount = 0;
            for(Uri tmpUri:(ArrayList<Uri>)selectedFiles) {
                if (FileUtils.getFileInfo(context, tmpUri).getSecond().longValue() == 0L) {
                    invalidCount ++;
                }
            }
            if(invalidCount>0){
                ToastHelper.getInstance().showLongResId(R.string.file_invalid_filesize);
            }
            if(selectedFiles.size()!=invalidCount) {
                // enableRating is called only when something is sent, and only if the sheet was
                // built with a fragment.
                if(fragment!=null) fragment.enableRating();
                FileTransferManager.getInstance().sendFilesByUri(selectedFiles, targetDevice, isOriginal);
                logger.debug("Send File By Uri " + selectedFiles+"; device :"+targetDevice.getDeviceName());
            }
        }
        else{
            ToastHelper.getInstance().showShortResId(R.string.target_device_info_notfound);
        }

    }
    private void initViews(View view) {
        ImageView closeView = view.findViewById(R.id.icon_delete_selected);
        RecyclerView fileList = view.findViewById(R.id.content_card);
        Button sendButton = view.findViewById(R.id.send_button);
        
        // Create adapter
        adapter = new RemoteFileAdapter(selectedFiles, position -> {
            onFileRemoved(sendButton, fileList, position);
        }, context);
        
        fileList.setLayoutManager(new LinearLayoutManager(context));
        android.view.ViewGroup.LayoutParams params = fileList.getLayoutParams();
        // Above 8 entries the list height is fixed at 400 dp converted with the display density,
        // for example 1200 px at density 3.0; otherwise the list wraps its content.
        if(adapter.getItemCount()>maxVisibleCount)
            params.height = (int)(400 *  fileList.getContext().getResources().getDisplayMetrics().density);
        else
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        fileList.setLayoutParams(params);
        fileList.setAdapter(adapter);
        
        sendButton.setText(getString(R.string.send)+" ("+selectedFiles.size()+")");
        
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClicked(view);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendClicked(view);
            }
        });
     
    }

    /**
     * Called by the adapter with the position to remove. Removing the last entry closes the sheet.
     * When the count falls to exactly 8, the fixed height from initViews is released: going from 9
     * entries to 8 switches back to wrap content, and further removals stay at wrap content.
     */
    private void onFileRemoved(Button sendButton, RecyclerView fileList, int position) {
        // Remove from data list
        selectedFiles.remove(position);
        // Update adapter
        adapter.notifyItemRemoved(position);
        // Update send button text
        sendButton.setText(getString(R.string.send)+" ("+selectedFiles.size()+")");

        if(selectedFiles.size() <= 0){
            dismiss();
        }
        else{
            if(selectedFiles.size()== maxVisibleCount){
                android.view.ViewGroup.LayoutParams params = fileList.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                fileList.setLayoutParams(params);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create Material BottomSheetDialog and apply theme
        return new BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_card, container, false);
        // Rebuilt by the system, e.g. after a rotation: setData was not called again, so the files
        // come from the saved state and the device from the host.
        if (selectedFiles == null && savedInstanceState != null) {
            // Restores only when setData left the list null and saved state exists. The host
            // becomes the context and must implement TargetDeviceProvider; otherwise targetDevice
            // stays null and sending only shows a toast.
            selectedFiles = savedInstanceState.getParcelableArrayList("selected_files");
            isOriginal = savedInstanceState.getBoolean("is_original");
            context = requireContext();
            if (context instanceof TargetDeviceProvider) {
                targetDevice = ((TargetDeviceProvider) context).getTargetDevice();
            }
        }
        
        initViews(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the list and the flag are saved; after recreation targetDevice comes from the host
        // and fragment stays null.
        outState.putParcelableArrayList("selected_files", selectedFiles);
        outState.putBoolean("is_original", isOriginal);
    }

    /**
     * Must be called before the sheet is shown, since initViews reads selectedFiles and context
     * when the view is created.
     */
    public void setData(Context context, ArrayList selectedFiles, TargetDeviceInfo targetDevice) {
        this.selectedFiles = selectedFiles;
        this.context = context;
        this.targetDevice = targetDevice;
    }
}
