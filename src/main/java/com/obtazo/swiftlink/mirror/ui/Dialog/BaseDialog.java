/*
 * Abstract DialogFragment base that builds a styled dialog from a subclass layout and reports
 * actions to the parent FragmentManager. onCreateView inflates getLayoutResId() and styles the
 * window. onViewCreated then runs bindViews, populateViews and setupListeners in that order, and
 * onConfigurationChanged repeats the inflate, style and hook sequence on the live window. Every
 * result goes out under the one key "REQUEST_KEY" with the dialog type, action type and tag, and
 * onDismiss sends action 3 while notifyOnDismiss is true. An observer on the host activity's
 * lifecycle, added in onCreate, clears the pending-dismiss flag on each activity resume and
 * forwards the event to onLifecycleEvent.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.obtazo.swiftlink.mirror.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基础对话框类，提供对话框的基本功能
 * 包括窗口样式设置、生命周期管理和基本的对话框交互功能
 */
public abstract class BaseDialog extends DialogFragment {

    // 解除对话框时是否发送结果通知
    protected boolean notifyOnDismiss = true;

    //记录是否有一个待处理的销毁请求
    private final AtomicBoolean dismissRequested = new AtomicBoolean(false);
    //生命周期绑定标志
    private boolean lifecycleBound = true;
    //生命周期观察者
    private androidx.lifecycle.DefaultLifecycleObserver lifecycleObserver = new androidx.lifecycle.DefaultLifecycleObserver() {
        // The onCreate, onStart, onStop, onDestroy and onPause overrides only call the interface
        // defaults; onResume is the only callback here with behaviour of its own.
        @Override
        public void onCreate(LifecycleOwner owner) {
            androidx.lifecycle.DefaultLifecycleObserver.super.onCreate(owner);
        }

        @Override
        public void onStart(LifecycleOwner owner) {
            androidx.lifecycle.DefaultLifecycleObserver.super.onStart(owner);
        }

        @Override
        public void onStop(LifecycleOwner owner) {
            androidx.lifecycle.DefaultLifecycleObserver.super.onStop(owner);
        }

        @Override
        public void onDestroy(LifecycleOwner owner) {
            androidx.lifecycle.DefaultLifecycleObserver.super.onDestroy(owner);
        }

        @Override
        public void onPause(LifecycleOwner owner) {
            androidx.lifecycle.DefaultLifecycleObserver.super.onPause(owner);
        }

        // This fires when the host activity resumes, because the observer is registered on
        // getActivity().getLifecycle() rather than on this fragment.
        @Override
        public void onResume(LifecycleOwner owner) {
            //如果之前有一个待处理的解除请求，则执行解除对话框的操作
            if (dismissRequested.get() && isAdded() && isResumed()) {
                // A dismiss requested earlier is retried once the dialog is attached and resumed
                // again. dismissAllowingStateLoss raises the flag once more, so the next line is
                // what clears it.
                dismissAllowingStateLoss();
                dismissRequested.set(false);
            } else {
                // Both branches leave the flag false, so a request is retried on at most one
                // activity resume. If the dialog is not attached and resumed at that moment, the
                // request is simply dropped.
                dismissRequested.set(false);
            }

            // Subclasses see every activity resume through this hook, after any pending dismiss
            // has been handled.
            BaseDialog.this.onLifecycleEvent(owner);
        }
    };

    /**
     * 应用窗口样式
     */
    private void applyWindowStyle() {
        // Relies on getDialog() and its window being non-null, which holds while the fragment is
        // shown as a dialog; both callers run after the dialog exists.
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        // 设置窗口背景为透明
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The width is 90% of the screen width, truncated: on a 1080 px wide display (int) 972.0
        // gives 972 px. widthPixels is read on every call, so a restyle after rotation uses the
        // new width.
        int width = (int) (displayMetrics.widthPixels * 0.9);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 设置宽度为屏幕的90%，高度为自适应
        window.setLayout(width, height);

        //添加背景变暗效果
        window.setDimAmount(0.35F);

        // This replaces the transparent ColorDrawable set above, so the drawable resource is the
        // background the window ends up with.
        window.setBackgroundDrawableResource(R.drawable.nero_baybridge_bg_dialog);
    }

    /**
     * 显示对话框的通用方法
     * @param fm FragmentManager
     * @param tag 对话框标签
     */
    protected static void showDialog(FragmentManager fm, String tag) {
        // Delegates entirely to DialogDismisser.dismissByTag, passing the manager and tag through
        // unchanged.
        DialogDismisser.dismissByTag(fm, tag);
    }

    /*
     * 构建结果Bundle
     */
    private Bundle buildResultBundle(int actionType, Bundle data) {
        // Keys are written in a fixed order and later ones win. Entries in data can overwrite
        // DIALOG_TYPE, ACTION_TYPE and DIALOG_TAG. The arguments' DIALOG_BUNDLE_DATA is written
        // last and overrides a same-named entry from data.
        Bundle result = new Bundle();
        result.putInt("DIALOG_TYPE", getDialogType());
        result.putInt("ACTION_TYPE", actionType);

        // DIALOG_TAG is left out for a null or empty tag, so receivers must treat it as optional.
        if (!TextUtils.isEmpty(getTag())) {
            result.putString("DIALOG_TAG", getTag());
        }

        if (data != null) {
            result.putAll(data);
        }

        if (getArguments() != null && getArguments().getBundle("DIALOG_BUNDLE_DATA") != null) {
            result.putBundle("DIALOG_BUNDLE_DATA", getArguments().getBundle("DIALOG_BUNDLE_DATA"));
        }

        return result;
    }

    /**
     * 生命周期事件处理方法，供子类重写以处理特定事件
     */
    protected void onLifecycleEvent(LifecycleOwner owner) {}

    /**
     * 发送结果给父Fragment
     */
    public void sendResult(int actionType) {
        // The result is dropped silently unless the fragment is attached and not being removed,
        // because getParentFragmentManager needs an attached fragment.
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        Bundle result = buildResultBundle(actionType, null);
        // All dialogs share the key "REQUEST_KEY", so a receiver tells them apart by DIALOG_TYPE
        // and DIALOG_TAG.
        getParentFragmentManager().setFragmentResult("REQUEST_KEY", result);
    }

    public void sendResultWithData(int actionType, Bundle data) {
        // This uses the same guard and delivery as sendResult. data is merged into the result by
        // buildResultBundle's ordering.
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }

        Bundle result = buildResultBundle(actionType, data);
        getParentFragmentManager().setFragmentResult("REQUEST_KEY", result);
    }

    /**
     * 设置解除对话框时是否需要通知，默认为true
     * @param notifyOnDismiss 是否需要通知
     */
    protected void setNotifyOnDismiss(boolean notifyOnDismiss) {
        this.notifyOnDismiss = notifyOnDismiss;
    }

    /**
     * 重写解除对话框方法，添加状态检查
     */
    @Override
    public void dismissAllowingStateLoss() {
        // The flag is raised before dismissing, so the observer's next onResume can retry if this
        // call does not take effect. It is set only while the fragment is attached.
        if (isAdded()) {
            dismissRequested.set(true);
        }
        // Without a manager the super call is skipped and only the raised flag remains.
        if (isAdded() && getFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    /**
     * 当设备配置发生变化时被调用，用于重新布局对话框。
     *
     * @param newConfig 新的配置信息，包含变化后的屏幕方向等信息。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Assumes getDialog() and its window are non-null, as applyWindowStyle also does.
        super.onConfigurationChanged(newConfig);

        // 获取当前对话框的窗口
        Window window = getDialog().getWindow();

        // 移除内容视图中的所有子视图，准备重新添加
        ViewGroup contentView = (ViewGroup) window.findViewById(android.R.id.content);
        // The content is rebuilt from scratch. The old children are removed, and the layout is
        // inflated with the content view as parent only to supply layout params. It is then added
        // back and restyled, and the hooks rerun so subclass view fields point at the new views.
        contentView.removeAllViews();

        // 根据当前Fragment的上下文，填充特定的布局
        View rootView = LayoutInflater.from(getContext()).inflate(getLayoutResId(), (ViewGroup) window.findViewById(android.R.id.content), false);

        // 向内容视图中添加新的根视图
        contentView.addView(rootView);

        // 应用窗口样式
        applyWindowStyle();

        // 绑定和初始化视图，准备数据和监听器
        bindViews(rootView);
        // populateViews runs after bindViews so it writes into the freshly bound views. State held
        // only in the removed views is lost unless populateViews restores it.
        populateViews();
        setupListeners();
    }
    /**
     * 创建Dialog时调用
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 添加生命周期观察者以支持延迟解除
        if (getActivity() != null && lifecycleBound) {
            // Registration is skipped once unbindLifecycle has cleared lifecycleBound, so a dialog
            // unbound before onCreate never observes the activity.
            getActivity().getLifecycle().addObserver(lifecycleObserver);
        }
    }

    /**
     * 销毁时移除生命周期观察者
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            // This pairs with the addObserver in onCreate, so a destroyed dialog no longer
            // receives activity resumes.
            getActivity().getLifecycle().removeObserver(lifecycleObserver);
        }
    }

    /**
     * 创建对话框视图
     * @param inflater 布局填充器
     * @param container 父容器
     * @param savedInstanceState 保存的实例状态
     * @return 创建的视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载对话框布局
        Dialog dialog = getDialog();
        // The dialog already exists here because DialogFragment creates it before inflating the
        // fragment view, which is why the window can be styled in this method.
        Window window = dialog.getWindow();
        ViewGroup contentView = window.findViewById(android.R.id.content);

        // attachToRoot is false: the content view only supplies layout params, and DialogFragment
        // places the returned view into the dialog itself.
        View view = inflater.inflate(getLayoutResId(), contentView, false);

        // 应用窗口样式
        applyWindowStyle();
        Log.i("BaseDialog  ", "onCreateView: ");
        return view;
    }

    /**
     * 当对话框被解除时的回调处理
     * @param dialog 被解除的对话框
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // 根据配置决定是否发送结果通知
        if (notifyOnDismiss) {
            // Action type 3 goes through sendResult, so it is still subject to the
            // attached-and-not-removing guard; setNotifyOnDismiss(false) suppresses it.
            sendResult(3);
        }
    }

    /**
     * 视图创建完成后的回调处理
     * @param view 创建的视图
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 子类实现的方法，用于加载具体数据和设置监听器
        bindViews(view);
        // bindViews must come first, since populateViews and setupListeners use the views it
        // binds.
        populateViews();
        setupListeners();
    }

    /**
     * 取消生命周期绑定并移除生命周期观察者
     */
    public void unbindLifecycle() {
        // Clearing the flag also stops a later onCreate from registering the observer again.
        lifecycleBound = false;
        if (getActivity() != null) {
            getActivity().getLifecycle().removeObserver(lifecycleObserver);
        }
    }

    // ----------------- 抽象方法 -----------------

    /**
     * 获取对话框类型，用于区分不同对话框
     * @return 对话框类型常量
     */
    protected abstract int getDialogType();

    /**
     * 获取布局资源ID
     * @return 布局资源ID
     */
    protected abstract int getLayoutResId();

    /**
     * 绑定视图组件
     * @param view 主视图
     */
    protected abstract void bindViews(View view);

    /**
     * 填充视图数据
     */
    protected abstract void populateViews();

    /**
     * 设置监听器
     */
    protected abstract void setupListeners();
}
