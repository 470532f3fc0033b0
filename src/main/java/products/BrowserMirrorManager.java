/*
 * A RecyclerView adapter that shows products as icon-and-title rows and opens a product's link
 * when its row is tapped. setData replaces the whole list and rebinds every row; onBindViewHolder
 * reads the product at the position and sets the row's click listener on each bind, so a recycled
 * row opens the product it now shows. openStorePage turns a bare package name into a store details
 * address.
 */
package products;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The product list on phones: icon and title per product; a tap opens the product's store page.
 */
public class BrowserMirrorManager extends RecyclerView.Adapter<BrowserMirrorManager.ProductHolder> {
    private final Context context;
    /**
     * The adapter's own list: setData copies the entries in, so later changes to the caller's list
     * only show after another setData.
     */
    private final List<NeroAdvEntity> products = new ArrayList<>();

    static class ProductHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ProductHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.product_icon);
            title = view.findViewById(R.id.product_title);
        }
    }

    public BrowserMirrorManager(Context context) {
        this.context = context;
    }

    /**
     * Clears before adding, so the new data replaces the old rather than being appended.
     */
    public void setData(List<NeroAdvEntity> data) {
        products.clear();
        products.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Not attached to the parent here, since RecyclerView adds the row itself; passing the
        // parent still lets the layout's parameters apply.
        return new ProductHolder(LayoutInflater.from(context).inflate(R.layout.item_nero_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductHolder holder, int position) {
        NeroAdvEntity product = products.get(position);
        holder.icon.setImageResource(product.getIconResId());
        holder.title.setText(product.getTitle());
        // The listener captures this product and is set anew on every bind, replacing the one from
        // the row's previous position.
        holder.itemView.setOnClickListener(v -> openStorePage(product.getLink()));
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /** The link is a store URL or a package name (with its referrer) on the store. */
    private void openStorePage(String link) {
        // A link starting with "http", which covers https too, is used as it stands; anything
        // else, such as a package name, is appended as the id of a store details page.
        String url = link.startsWith("http") ? link : "https://play.google.com/store/apps/details?id=" + link;
        try {
            // When no app can handle the address the exception is caught and the tap does nothing.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no browser or store on this device
        }
    }
}
