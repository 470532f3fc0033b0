/*
 * Holds typed references to a row container and its title and subtitle views, plus a bindable
 * ItemViewModel that a subclass fills and reads. The constructor takes title, container, subtitle
 * in that order.
 */
package layoutbinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import viewmodel.ItemViewModel;

public abstract class TextItemBinding extends ViewDataBinding {
  @Bindable protected ItemViewModel mViewModel;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  protected TextItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView titleText, RelativeLayout container, TextView subtitleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.container = container;
    this.subtitleText = subtitleText;
  }
}
