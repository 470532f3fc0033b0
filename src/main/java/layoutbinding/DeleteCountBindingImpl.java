/*
 * Wires the card layout's views into DeleteCountBinding without any data. There are no variables
 * or observed fields, so a rebind only clears the dirty flags. Views are located by position, and
 * sViewsWithIds maps the three text view ids to positions 1 to 3.
 */
package layoutbinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtazo.tuneitupcommon.R;

public class DeleteCountBindingImpl extends DeleteCountBinding {

  @Nullable
  private static final IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // mapBindings looks these ids up and places each view at the given index; the card sits at
    // index 0.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.txtDeleteCount, 1);
    sViewsWithIds.put(R.id.txtBackup, 2);
    sViewsWithIds.put(R.id.txtDelete, 3);
  }

  private long mDirtyFlags = -1L;

  public DeleteCountBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private DeleteCountBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 0 local fields: nothing is observed, so onFieldChange always returns false.
    super(bindingComponent, root, 0
        , (androidx.cardview.widget.CardView) bindings[0]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[1]
        );
    this.cardView.setTag(null);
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
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Returns true for every id while storing nothing.
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Only clears the flags; no view reads data, so hasPendingBindings turns false after the first
    // pass.
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
