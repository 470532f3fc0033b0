/*
 * Non-cancelable status dialog that shows the local device name, a target device name and a
 * connection status line. newInstance stores TARGET_NAME and STATUS_TEXT in the arguments. Through
 * BaseDialog's hooks, bindViews looks up and styles the views and starts an animated GIF, and
 * populateViews fills the texts from MirrorApplication and the arguments. updateStatus changes the
 * status later, writing it into the arguments and, while the dialog is resumed, onto the screen.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import app.util.DrawableFactory;
import app.util.UiUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import org.apache.log4j.Logger;

/**
 * Sets no click listeners of its own. The close button and code panel are hidden in bindViews, and
 * the dialog type it reports is 7.
 */
public class ConnectingDialog extends BaseDialog {
    // UI组件
    private ImageView avatarView;
    private TextView deviceNameView;
    private TextView targetNameView;

    private ImageButton closeButton;
    private ImageView bannerView;
    private ImageView iconView;
    /**
     * The three panels are only given backgrounds, visibility or layout params in bindViews.
     */
    private ViewGroup topPanel;
    private ViewGroup bottomPanel;
    private ViewGroup extraPanel;

    private TextView statusTextView;

    private Logger logger = Logger.getLogger(PairDialog.class);


    /**
     * 创建新实例
     */

    public static ConnectingDialog newInstance( String targetDeviceName,String text) {
        ConnectingDialog dialog = new ConnectingDialog();

        // With setCancelable(false), back presses and outside touches do not close the dialog; it
        // must be dismissed from code.
        dialog.setCancelable(false);
        // 设置参数
        Bundle args = new Bundle();

        // Arguments travel with the fragment across recreation, so populateViews can restore both
        // texts from them.
        args.putString("STATUS_TEXT", text);
        args.putString("TARGET_NAME", targetDeviceName);
        dialog.setArguments(args);
        return dialog;
    }

    //更新正在连接的状态
    public void updateStatus(String status) {
        // When arguments exist, the same Bundle is updated in place. A later populateViews, for
        // example after a configuration change, therefore shows the latest status.
        Bundle args = getArguments();
        //如果Bundle为空，则创建一个新的Bundle
        if (args == null) {
            args = new Bundle();
        }
        //更新状态文本
        args.putString("STATUS_TEXT", status);//更新连接状态
        // 立即更新显示的内容
        if (isResumed()) {
            // The TextView is written only while the dialog is resumed and bound. Otherwise only
            // the arguments Bundle, when there is one, changes.
            if (statusTextView != null) {
                //更新状态
                statusTextView.setText(status);
            }
        }
    }

    /**
     * 当Fragment被附加到其宿主活动时调用。
     *
     * @param context 上下文环境，用于与系统交互。
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * 当Dialog被取消时调用。
     *
     * @param dialog 被取消的Dialog对象。
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * 当Fragment的视图层次结构被销毁时调用。
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 获取对话框的类型值
     *
     * @return 对话框的类型常量值
     */
    @Override
    protected int getDialogType() {
        return 7;
    }

    /**
     * 获取布局资源 ID
     *
     * @return 布局资源 ID
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_connecting;
    }

    @Override
    protected void populateViews() {
        // The local device name is set before the arguments check, so it appears even when the
        // dialog has no arguments.
        deviceNameView.setText(MirrorApplication.getInstance().getDeviceName());

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // The string-resource defaults are used only when the key is absent or maps to null.
        targetNameView.setText(args.getString("TARGET_NAME", getString(R.string.payment_code_empty)));

        statusTextView.setText( args.getString("STATUS_TEXT", getString(R.string.connecting)));
    }
    /**
     * 设置用户界面元素的事件监听器。
     * <p>
     * 此对话框无需设置监听器。
     */
    @Override
    protected void setupListeners() {

    }

    /**
     * 绑定视图组件
     *
     * @param root 视图控件
     */
    @Override
    protected void bindViews(View root) {
        deviceNameView = root.findViewById(R.id.current_device_name);
        targetNameView = root.findViewById(R.id.target_device_name);
        closeButton=root.findViewById(R.id.close);
        iconView=root.findViewById(R.id.icon);
        topPanel=root.findViewById(R.id.top_panel);
        bottomPanel=root.findViewById(R.id.bottom_panel);
        extraPanel=root.findViewById(R.id.code_view_panel);
        avatarView=root.findViewById(R.id.device_image);
        bannerView=root.findViewById(R.id.banner);
        statusTextView=root.findViewById(R.id.tv_remote_hint);
        // Glide loads the GIF drawable into iconView as an animated image; AUTOMATIC lets Glide
        // choose what to cache on disk.
        com.bumptech.glide.Glide.with(getContext())
                .asGif()
                .load(R.drawable.nero_baybridge_resembling_mobile)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                .into(iconView);

        bannerView.setImageResource(R.drawable.nero_remote_connecting);

        avatarView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // If dpToPx gives 8 for 4 dp and 2 for 1 dp, the insets are 7 and 1. A 100×100
                // avatar then gets the oval (1, 1, 99, 93), trimmed more at the bottom than at the
                // right.
                int verticalInset =(int) UiUtil.dpToPx(getContext(),4)-1;
                int horizontalInset =(int) UiUtil.dpToPx(getContext(),1)-1;
                outline.setOval( 1,
                        1,
                        view.getMeasuredWidth() - horizontalInset,
                        view.getMeasuredHeight() - verticalInset);
            }
        });
        // With clipping off, the oval shapes only the view's outline, such as its elevation
        // shadow, and does not crop the image.
        avatarView.setClipToOutline(false);

        // Both views are set to GONE, so neither takes up layout space.
        closeButton.setVisibility(View.GONE);
        extraPanel.setVisibility(View.GONE);

        topPanel.setBackground(DrawableFactory.createRoundRect(getContext(),14, getResources().getColor(R.color.baybridge_ui_white),1, Color.WHITE));
        bottomPanel.setBackground(DrawableFactory.createRoundRect(getContext(),14, getResources().getColor(R.color.baybridge_ui_grey50),1, Color.WHITE));

        // bottomPanel is anchored to the parent's bottom with a 32 dp margin. verticalBias 0 puts
        // it at the top of its free space when it is also constrained above. setLayoutParams is
        // what makes the edited params take effect.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)bottomPanel.getLayoutParams();
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomMargin=(int) UiUtil.dpToPx(getContext(),32);
        lp.verticalBias = 0f;
        bottomPanel.setLayoutParams(lp);

        extraPanel.setBackground(DrawableFactory.createRoundRect(getContext(),14, getResources().getColor(R.color.baybridge_ui_grey50),1,getResources().getColor(R.color.baybridge_ui_grey100)));

    }

}
