/*
 * Binds a CustomDialog view model to a dialog layout made of a RelativeLayout root, a title and a
 * message TextView, cancel and continue Buttons, and an ImageView. Each of the model's four
 * ObservableField<String> values (title, positive, negative, message) is watched through a
 * numbered registration slot, and a change in one sets its own bit in mDirtyFlags. Replacing the
 * model sets bit 0x10 and invalidateAll sets bit 0x20. executeBindings takes and clears those bits
 * under a lock, then reads and writes only the views whose masks match. Clicks on the two buttons
 * and the image carry ids 1 to 3 into _internalCallbackOnClick, which calls the matching model
 * handler.
 */
package com.obtazo.tuneitupcommon.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtazo.tuneitupcommon.BR;

public class CommonCustomDialogBindingImpl extends CommonCustomDialogBinding implements com.obtazo.tuneitupcommon.generated.callback.OnClickListener.Listener {

    /**
     * Both are null because the layout has no included layouts and no views found by id alone, so
     * mapBindings fills its six slots only from the layout's tagged views.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.ImageView mboundView5;
    // listeners
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback2;

    public CommonCustomDialogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns six views indexed 0 to 5, and the private constructor unpacks them
        // by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private CommonCustomDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 4 is the number of observable registration slots, one for each model field watched in
        // executeBindings; binding slots 3, 4, 2 and 1 become cancelButton, continueButton,
        // messageTxt and titleTxt.
        super(bindingComponent, root, 4
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // The tags the layout uses to locate views are cleared once each view is captured, and
        // setRootTag then ties the root view to this binding.
        this.cancelButton.setTag(null);
        this.continueButton.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView5 = (android.widget.ImageView) bindings[5];
        this.mboundView5.setTag(null);
        this.messageTxt.setTag(null);
        this.titleTxt.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new com.obtazo.tuneitupcommon.generated.callback.OnClickListener(this, 3);
        // Each callback carries the id that _internalCallbackOnClick switches on: 1 for cancel, 2
        // for continue and 3 for the image.
        mCallback1 = new com.obtazo.tuneitupcommon.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.obtazo.tuneitupcommon.generated.callback.OnClickListener(this, 2);
        // Forces a first full pass, so every text, the cancel visibility and all listeners are
        // applied before anything else runs.
        invalidateAll();
    }

    /**
     * Only bit 0x20 is set, but every mask tested in executeBindings includes 0x20, so this
     * refreshes all views; it is also the only bit that attaches the click listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    /**
     * True from any change until the next executeBindings, which zeroes all bits.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for any id other than BR.viewModel, so the caller learns that the variable
     * does not belong to this layout; a value under that id that is not a CustomDialog fails the
     * cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((com.obtazo.tuneitupcommon.viewcontrols.CustomDialog) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bit 0x10 is part of all four field masks, so the next pass re-reads every field from the new
     * model and moves each registration to it; passing null blanks all texts and hides the cancel
     * button.
     */
    @Override
    public void setViewModel(@Nullable com.obtazo.tuneitupcommon.viewcontrols.CustomDialog ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot that was given to updateRegistration: 0 is title, 1 positive, 2
        // negative and 3 message; any other slot is ignored and returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelMTitle((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelMPositive((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewModelMNegative((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeViewModelMMessage((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    /**
     * Only a whole-object notice (BR._all, which ObservableField.set sends) marks bit 0x1;
     * returning true makes the base class request a rebind, and any other field id is ignored.
     */
    private boolean onChangeViewModelMTitle(androidx.databinding.ObservableField<java.lang.String> ViewModelMTitle, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule as the title handler, marking bit 0x2 for the continue button label.
     */
    private boolean onChangeViewModelMPositive(androidx.databinding.ObservableField<java.lang.String> ViewModelMPositive, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule, marking bit 0x4, which drives both the cancel label and its visibility.
     */
    private boolean onChangeViewModelMNegative(androidx.databinding.ObservableField<java.lang.String> ViewModelMNegative, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same rule, marking bit 0x8 for the message text.
     */
    private boolean onChangeViewModelMMessage(androidx.databinding.ObservableField<java.lang.String> ViewModelMMessage, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed inside the lock, so a field that changes while views are
        // being written sets a fresh bit and causes another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelMTitleGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMPositive = null;
        java.lang.String viewModelMMessageGet = null;
        java.lang.String viewModelMNegativeGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMMessage = null;
        // The model is read once, so the whole pass works on one object even if setViewModel runs
        // at the same time.
        com.obtazo.tuneitupcommon.viewcontrols.CustomDialog viewModel = mViewModel;
        androidx.databinding.ObservableField<java.lang.String> viewModelMTitle = null;
        boolean textUtilsIsEmptyViewModelMNegativeGet = false;
        int textUtilsIsEmptyViewModelMNegativeGetViewGONEViewVISIBLE = 0;
        java.lang.String viewModelMPositiveGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMNegative = null;

        // 0x3f covers bits 0 to 5; each inner group tests its own field bit together with 0x10
        // (model replaced) and 0x20 (full refresh), e.g. 0x31 for the title.
        if ((dirtyFlags & 0x3fL) != 0) {


            if ((dirtyFlags & 0x31L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mTitle
                        viewModelMTitle = viewModel.mTitle;
                    }
                    // Moves slot 0 to the model's current mTitle, or drops the watch when it is
                    // null, so only the field now in use can mark the title dirty.
                    updateRegistration(0, viewModelMTitle);


                    if (viewModelMTitle != null) {
                        // read viewModel.mTitle.get()
                        viewModelMTitleGet = viewModelMTitle.get();
                    }
            }
            if ((dirtyFlags & 0x32L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mPositive
                        viewModelMPositive = viewModel.mPositive;
                    }
                    updateRegistration(1, viewModelMPositive);


                    if (viewModelMPositive != null) {
                        // read viewModel.mPositive.get()
                        viewModelMPositiveGet = viewModelMPositive.get();
                    }
            }
            // The negative text sets both the cancel label and its visibility: null or "" gives
            // View.GONE and anything else gives View.VISIBLE; e.g. "No" shows the button with that
            // label, while "" hides it.
            if ((dirtyFlags & 0x34L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mNegative
                        viewModelMNegative = viewModel.mNegative;
                    }
                    updateRegistration(2, viewModelMNegative);


                    if (viewModelMNegative != null) {
                        // read viewModel.mNegative.get()
                        viewModelMNegativeGet = viewModelMNegative.get();
                    }


                    // read TextUtils.isEmpty(viewModel.mNegative.get())
                    textUtilsIsEmptyViewModelMNegativeGet = android.text.TextUtils.isEmpty(viewModelMNegativeGet);
                if((dirtyFlags & 0x34L) != 0) {
                    if(textUtilsIsEmptyViewModelMNegativeGet) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }
                    // read TextUtils.isEmpty(viewModel.mNegative.get()) ? View.GONE : View.VISIBLE
                    textUtilsIsEmptyViewModelMNegativeGetViewGONEViewVISIBLE = textUtilsIsEmptyViewModelMNegativeGet ? android.view.View.GONE : android.view.View.VISIBLE;
            }
            // With no model or a null mMessage, the message text stays null and the TextView is
            // cleared.
            if ((dirtyFlags & 0x38L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mMessage
                        viewModelMMessage = viewModel.mMessage;
                    }
                    updateRegistration(3, viewModelMMessage);


                    if (viewModelMMessage != null) {
                        // read viewModel.mMessage.get()
                        viewModelMMessageGet = viewModelMMessage.get();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x20L) != 0) {
            // api target 1

            this.cancelButton.setOnClickListener(mCallback1);
            // The listeners are final fields, so attaching them once on a full refresh is enough;
            // the text updates below run only for their own dirty groups.
            this.continueButton.setOnClickListener(mCallback2);
            this.mboundView5.setOnClickListener(mCallback3);
        }
        // Label and visibility are written together, so a dialog without negative text takes the
        // cancel button out of the layout.
        if ((dirtyFlags & 0x34L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cancelButton, viewModelMNegativeGet);
            this.cancelButton.setVisibility(textUtilsIsEmptyViewModelMNegativeGetViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.continueButton, viewModelMPositiveGet);
        }
        if ((dirtyFlags & 0x38L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.messageTxt, viewModelMMessageGet);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleTxt, viewModelMTitleGet);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel
        com.obtazo.tuneitupcommon.viewcontrols.CustomDialog viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        // sourceId is the id given to each callback in the constructor; mViewModel was copied to a
        // local, and when it is null the click is dropped.
        switch(sourceId) {
            case 1: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onCancelClick();
                }
                break;
            }
            case 2: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onContinueClick();
                }
                break;
            }
            case 3: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onCloseClick();
                }
                break;
            }
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.mTitle
        flag 1 (0x2L): viewModel.mPositive
        flag 2 (0x4L): viewModel.mNegative
        flag 3 (0x8L): viewModel.mMessage
        flag 4 (0x10L): viewModel
        flag 5 (0x20L): null
        flag 6 (0x40L): TextUtils.isEmpty(viewModel.mNegative.get()) ? View.GONE : View.VISIBLE
        flag 7 (0x80L): TextUtils.isEmpty(viewModel.mNegative.get()) ? View.GONE : View.VISIBLE
    flag mapping end*/
}
