/*
 * Binds an ItemViewModel's title and subtitle observable strings to two text views. setViewModel
 * and field changes set bits in mDirtyFlags and request a rebind. executeBindings then takes and
 * clears the bits, re-subscribes slots 0 and 1 to the current fields and sets only the texts whose
 * bits are set.
 */
package layoutbinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.obtazo.tuneitupcommon.BR;

import viewmodel.ItemViewModel;

public class TextItemBindingImpl extends TextItemBinding {

  @Nullable
  private static final IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = null;

  /**
   * Bits: 0x1 title, 0x2 subtitle, 0x4 view model replaced, 0x8 full rebind. The constructor's
   * invalidateAll narrows the initial all-ones value to 8.
   */
  private long mDirtyFlags = -1L;

  public TextItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private TextItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Two observed slots. Views sit at index 0 container, 1 subtitle and 2 title.
    super(bindingComponent, root, 2
        , (android.widget.TextView) bindings[2]
        , (android.widget.RelativeLayout) bindings[0]
        , (android.widget.TextView) bindings[1]
        );
    this.titleText.setTag(null);
    this.container.setTag(null);
    this.subtitleText.setTag(null);
    setRootTag(root);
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
        mDirtyFlags = 8;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (BR.viewModel == variableId) {
      setViewModel((ItemViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable ItemViewModel ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
      // 0x4 is in both masks, so a new view model causes title and subtitle to be reread and
      // re-subscribed.
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(com.obtazo.tuneitupcommon.BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Slot 0 is the title field and slot 1 the subtitle field, matching the updateRegistration
    // calls.
    switch (localFieldId) {
      case 0 :
        return onTitleChanged((ObservableField<java.lang.String>) object, fieldId);
      case 1 :
        return onSubtitleChanged((ObservableField<java.lang.String>) object, fieldId);
    }
    return false;
  }
  private boolean onTitleChanged(ObservableField<java.lang.String> xc, int fieldId) {
    // Only BR._all notifications mark the field dirty; other ids return false.
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onSubtitleChanged(ObservableField<java.lang.String> xc, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Reading and zeroing the flags under the lock lets changes made during the pass schedule a
    // new pass.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String viewModelSubtitleGet = null;
    ItemViewModel viewModel = mViewModel;
    java.lang.String viewModelTitleGet = null;

    if ((dirtyFlags & 0xfL) != 0) {

                // 0xd means a title change, a view model change or a full rebind. For example, a
                // subtitle-only change sets 0x2, which misses 0xd, so the title is not reread.
                if ((dirtyFlags & 0xdL) != 0) {
                        // read viewModel.title
                        ObservableField<java.lang.String> viewModelTitle = ((viewModel != null) ? viewModel.title : null);

                        // With a null view model this drops slot 0's subscription, and the title
                        // becomes null.
                        updateRegistration(0, viewModelTitle);

                        if (viewModelTitle != null) {
                            // read viewModel.title.get()
                            viewModelTitleGet = viewModelTitle.get();
                        }
                }
                if ((dirtyFlags & 0xeL) != 0) {
                        // read viewModel.subtitle
                        ObservableField<java.lang.String> viewModelSubtitle = ((viewModel != null) ? viewModel.subtitle : null);

                        updateRegistration(1, viewModelSubtitle);

                        if (viewModelSubtitle != null) {
                            // read viewModel.subtitle.get()
                            viewModelSubtitleGet = viewModelSubtitle.get();
                        }
                }
    }
    // Each text is set only under its own mask, so an unchanged view keeps its text; when the view
    // model is null the text is set to null.
    if ((dirtyFlags & 0xeL) != 0) {
        TextViewBindingAdapter.setText(this.subtitleText, viewModelSubtitleGet);
    }
    if ((dirtyFlags & 0xdL) != 0) {
        TextViewBindingAdapter.setText(this.titleText, viewModelTitleGet);
    }
  }
}
