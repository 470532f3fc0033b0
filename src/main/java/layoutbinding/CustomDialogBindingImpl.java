/*
 * Binds a DialogViewModel's four observable strings to the dialog's views and routes three clicks
 * back to the view model. Setting the view model or changing an observed field sets a bit in
 * mDirtyFlags and requests a rebind. executeBindings then takes and clears those bits,
 * re-subscribes to the view model's fields and updates only the views whose bits are set. The
 * three ClickDispatcher listeners call _internalCallbackOnClick with ids 1 to 3, which looks up
 * the current view model at click time.
 */
package layoutbinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.obtazo.tuneitupcommon.BR;

import bindingcallback.ClickDispatcher;
import viewmodel.DialogViewModel;

public class CustomDialogBindingImpl extends CustomDialogBinding implements ClickDispatcher.ClickHandler {

  @Nullable
  private static final IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = null;

  /**
   * Bit map: 0x1 description, 0x2 deleteCount, 0x4 delete, 0x8 backup, 0x10 view model replaced,
   * 0x20 full rebind. It starts as all ones, but the constructor's invalidateAll narrows it to
   * 0x20.
   */
  private long mDirtyFlags = -1L;

  @NonNull
  private final RelativeLayout container;

  @Nullable
  private final View.OnClickListener firstClickListener;

  @NonNull
  private final ImageView iconView;

  @Nullable
  private final View.OnClickListener secondClickListener;

  @Nullable
  private final View.OnClickListener thirdClickListener;

  public CustomDialogBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings collects 6 views into an array indexed by binding position, with no included
    // layouts and no extra id lookups.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private CustomDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 4 is the number of observable slots used by updateRegistration. Array indices are 0
    // container, 1 message, 2 title, 3 negative, 4 positive and 5 icon; the superclass takes title
    // before message.
    super(bindingComponent, root, 4
        , (android.widget.Button) bindings[3]
        , (android.widget.Button) bindings[4]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[1]
        );
    // Clears the tags that mapBindings read the binding positions from.
    this.positiveButton.setTag(null);
    this.negativeButton.setTag(null);
    this.container = (android.widget.RelativeLayout) bindings[0];
    this.container.setTag(null);
    this.iconView = (android.widget.ImageView) bindings[5];
    this.iconView.setTag(null);
    this.titleText.setTag(null);
    this.messageText.setTag(null);
    setRootTag(root);
    // listeners
    firstClickListener = new ClickDispatcher(this, 1);
    secondClickListener = new ClickDispatcher(this, 2);
    thirdClickListener = new ClickDispatcher(this, 3);
    // Sets 0x20, so the first pass attaches the listeners and fills every view.
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Replaces the flags instead of ORing them in; 0x20 alone is enough because every mask
        // tested in executeBindings includes it.
        mDirtyFlags = 0x20L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Unknown ids return false; a value of the wrong type fails the cast with a
    // ClassCastException.
    if (BR.viewModel == variableId) {
      setViewModel((DialogViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable DialogViewModel ViewModel) {
    this.viewModel = ViewModel;
    synchronized(this) {
      // 0x10 is part of every field mask, so a new view model causes all four fields to be reread
      // and re-subscribed.
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(com.obtazo.tuneitupcommon.BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId is the slot number given to updateRegistration: 0 description, 1 deleteCount, 2
    // delete, 3 backup.
    switch (localFieldId) {
      case 0 :
        return onDescriptionChanged((ObservableField<java.lang.String>) object, fieldId);
      case 1 :
        return onDeleteCountChanged((ObservableField<java.lang.String>) object, fieldId);
      case 2 :
        return onDeleteChanged((ObservableField<java.lang.String>) object, fieldId);
      case 3 :
        return onBackupChanged((ObservableField<java.lang.String>) object, fieldId);
    }
    return false;
  }
  private boolean onDescriptionChanged(ObservableField<java.lang.String> xc, int fieldId) {
    // Only whole-object notifications (BR._all), which ObservableField sends on set, mark the
    // field dirty; any other property id returns false and triggers no rebind.
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onDeleteCountChanged(ObservableField<java.lang.String> xc, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }
  private boolean onDeleteChanged(ObservableField<java.lang.String> xc, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }
  private boolean onBackupChanged(ObservableField<java.lang.String> xc, int fieldId) {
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
    long dirtyFlags = 0;
    int viewModelDeleteVisibility = 0;
    java.lang.String viewModelDeleteGet = null;
    java.lang.String viewModelBackupGet = null;
    java.lang.String viewModelDescriptionGet = null;
    java.lang.String viewModelDeleteCountGet = null;
    DialogViewModel viewModel = this.viewModel;

    // Because the flags are read and zeroed under the lock, a change that arrives mid-pass sets
    // fresh bits and schedules another pass instead of being lost.
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }

        // 0x3f covers all six bits, so a pass with nothing dirty skips every read.
        if ((dirtyFlags & 0x3fL) != 0) {

                // Mask 0x31 means a description change, a view model change or a full rebind. For
                // example, after setViewModel only 0x10 is set; 0x10 & 0x31 is nonzero, so the
                // description is reread.
                if ((dirtyFlags & 0x31L) != 0) {
                        // read viewModel.description
                        ObservableField<java.lang.String> viewModelDescription = ((viewModel != null) ? viewModel.description : null);

                        // Moves slot 0's listener to the current field, or drops it when the view
                        // model is null, so changes to an old view model's field no longer reach
                        // this binding.
                        updateRegistration(0, viewModelDescription);

                        if (viewModelDescription != null) {
                            // read viewModel.description.get()
                            viewModelDescriptionGet = viewModelDescription.get();
                        }
                }
                if ((dirtyFlags & 0x32L) != 0) {
                        // read viewModel.deleteCount
                        ObservableField<java.lang.String> viewModelDeleteCount = ((viewModel != null) ? viewModel.deleteCount : null);

                        updateRegistration(1, viewModelDeleteCount);

                        if (viewModelDeleteCount != null) {
                            // read viewModel.deleteCount.get()
                            viewModelDeleteCountGet = viewModelDeleteCount.get();
                        }
                }
                if ((dirtyFlags & 0x34L) != 0) {
                        // read viewModel.delete
                        ObservableField<java.lang.String> viewModelDelete = ((viewModel != null) ? viewModel.delete : null);

                        updateRegistration(2, viewModelDelete);

                        if (viewModelDelete != null) {
                            // read viewModel.delete.get()
                            viewModelDeleteGet = viewModelDelete.get();
                        }
                        // A null or empty delete text hides the negative button. With a null view
                        // model the text is null, so the button is GONE.
                        boolean viewModelDeleteEmpty = TextUtils.isEmpty(viewModelDeleteGet);
                   if((dirtyFlags & 0x34L) != 0) {
                        dirtyFlags |= ((viewModelDeleteEmpty) ? 0x80L : 0x40L);
                   }

                    // read TextUtils.isEmpty(viewModel.delete.get()) ? View.GONE : View.VISIBLE
                    viewModelDeleteVisibility = ((viewModelDeleteEmpty) ? (View.GONE) : (View.VISIBLE));
                }
                if ((dirtyFlags & 0x38L) != 0) {
                        // read viewModel.backup
                        ObservableField<java.lang.String> viewModelBackup = ((viewModel != null) ? viewModel.backup : null);

                        updateRegistration(3, viewModelBackup);

                        if (viewModelBackup != null) {
                            // read viewModel.backup.get()
                            viewModelBackupGet = viewModelBackup.get();
                        }
                }
        }
        // Listeners are attached only on a full rebind; they never need replacing because the
        // click handler reads the view model itself.
        if ((dirtyFlags & 0x20L) != 0) {
            this.negativeButton.setOnClickListener(firstClickListener);
            this.positiveButton.setOnClickListener(secondClickListener);
            this.iconView.setOnClickListener(thirdClickListener);
        }
        if ((dirtyFlags & 0x34L) != 0) {
            // The negative button shows delete, the positive button deleteCount, the title backup
            // and the message description. Each gets null when the view model or its field is
            // null.
            TextViewBindingAdapter.setText(this.negativeButton, viewModelDeleteGet);
            this.negativeButton.setVisibility(viewModelDeleteVisibility);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            TextViewBindingAdapter.setText(this.positiveButton, viewModelDeleteCountGet);
        }
        if ((dirtyFlags & 0x38L) != 0) {
            TextViewBindingAdapter.setText(this.titleText, viewModelBackupGet);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            TextViewBindingAdapter.setText(this.messageText, viewModelDescriptionGet);
        }
  }

  @Override
  public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // viewModel != null
    boolean viewModelJavaLangObjectNull = false;
    // viewModel
    DialogViewModel viewModel = this.viewModel;

    // The view model is read at click time, so a click after setViewModel(null) does nothing, and
    // a replaced view model receives clicks without the listeners being set again.
    switch(sourceId) {
      case 1: {
        // viewModel != null
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {

                viewModel.onNegativeClick();
        }
        break;
      }
      case 2: {
        // viewModel != null
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {

                viewModel.onPositiveClick();
        }
        break;
      }
      case 3: {
        // viewModel != null
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {

                viewModel.onIconClick();
        }
        break;
      }
    }
  }
}
