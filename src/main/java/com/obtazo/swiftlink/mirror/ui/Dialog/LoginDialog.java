/*
 * Presents a bottom sheet with a close icon, a WeChat login button, and an agreement text whose
 * clickable spans open the terms and privacy screens. onCreateDialog supplies the styled
 * BottomSheetDialog. onCreateView inflates the layout, binds the three views and only then
 * attaches listeners, because setupListeners dereferences those fields. Unlike the BaseDialog
 * subclasses, it sends no result codes; the login click hands off to AccountManager and then
 * dismisses.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.PrivacyActivity;
import com.obtazo.swiftlink.mirror.activity.TermsActivity;

import app.util.UiUtil;

/**
 * Login Dialog Fragment
 * UI displayed in Dialog form
 */
public class LoginDialog extends BottomSheetDialogFragment {

    private TextView agreementText;
    private ImageView closeImage;
    private Button weChatButton;

    /**
     * The two span listeners go to UiUtil.setClickableSpans in order: the first starts
     * TermsActivity and the second PrivacyActivity, both from this fragment's context.
     */
    private void setupListeners() {
        // 关闭按钮点击事件
        closeImage.setOnClickListener(this::onCloseClicked);

        // 微信登录按钮点击事件
        weChatButton.setOnClickListener(this::onWeChatLoginClicked);

        // 协议文本的段落点击事件
        UiUtil.setClickableSpans(
                agreementText,
                getResources().getString(R.string.agreement),
                getResources().getColor(R.color.cyan_blue),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), TermsActivity.class));
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), PrivacyActivity.class));
                    }
                }
        );
    }

    private void bindViews(View view) {
        closeImage = view.findViewById(R.id.close_image);
        agreementText = view.findViewById(R.id.text_agreement);
        weChatButton = view.findViewById(R.id.weChat_login_button);
    }

    private void onCloseClicked(View view){
        dismiss();
    }

    /**
     * getActivity() is null when the fragment is not attached, and then the login call is skipped,
     * but dismiss runs in both cases. Login receives the host activity's fragment manager, not
     * this sheet's.
     */
    private void onWeChatLoginClicked(View view){
        // 触发 WeChatLogin 方法
        if (getActivity() != null) {
            AccountManager.getInstance().weChatLogin(getActivity().getSupportFragmentManager());
        }
        dismiss();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 设置底部弹窗样式
        return new BottomSheetDialog(requireContext(), R.style.alertDialog_login);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载自定义 XML 布局
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        bindViews(view); // 绑定 UI 控件
        setupListeners(); // 初始化点击事件
        return view;
    }
}
