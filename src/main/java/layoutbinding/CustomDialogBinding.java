/*
 * Exposes typed references to a dialog's two buttons and two text views, plus a bindable
 * DialogViewModel, and creates instances by inflating R.layout.common_custom_dialog. Callers
 * inflate, then pass a view model to setViewModel, which the concrete subclass turns into texts,
 * visibility and click handling.
 */
package layoutbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtazo.tuneitupcommon.R;

import viewmodel.DialogViewModel;

public abstract class CustomDialogBinding extends ViewDataBinding {
  @NonNull
  public final Button negativeButton;

  @NonNull
  public final Button positiveButton;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView titleText;

  /**
   * Set only through setViewModel; the subclass reads it both when rebinding and when a click
   * arrives.
   */
  @Bindable
  protected DialogViewModel viewModel;

  protected CustomDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button negativeButton, Button positiveButton, TextView titleText, TextView messageText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
    this.titleText = titleText;
    this.messageText = messageText;
  }

  public abstract void setViewModel(@Nullable DialogViewModel viewModel);

  @NonNull
  public static CustomDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static CustomDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add getRoot() to a window
    // or container itself.
    return ViewDataBinding.<CustomDialogBinding>inflateInternal(inflater, R.layout.common_custom_dialog, null, false, component);
  }
}
