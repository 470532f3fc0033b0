/*
 * Contract for one item kind: its layout, the rule for matching an item, click wiring and binding.
 */
package app.adapter;

public interface ItemViewDelegate {

    int getItemLayout();

    boolean isItemView(Object data, int position);

    boolean isAcceptEvent();

    void convert(ItemViewHolder holder, Object data, int position, MultiTypeAdapter.SelectionCallback callback);

}
