/*
 * Holds typed references to a card view and its three text views, with no bindable variable; the
 * concrete subclass only supplies these references.
 */
package layoutbinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

public abstract class DeleteCountBinding extends ViewDataBinding {
  @NonNull
  public final TextView backupText;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView deleteText;

  @NonNull
  public final TextView deleteCountText;

  /**
   * The argument order is card, backup, delete, deleteCount; a subclass that passes the views in
   * another order gets them under the wrong fields.
   */
  protected DeleteCountBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView cardView, TextView backupText, TextView deleteText, TextView deleteCountText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardView = cardView;
    this.backupText = backupText;
    this.deleteText = deleteText;
    this.deleteCountText = deleteCountText;
  }
}
