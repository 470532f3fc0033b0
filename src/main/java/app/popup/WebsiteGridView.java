/*
 * Block with a title, a subtitle and a three-column grid of website names; tapping a name opens it
 * in Html5Activity with its name and URL. The constructor inflates view_website_grid into this
 * layout, then attaches spacing, a GridLayoutManager and the inner adapter. setWebsites sets the
 * title and hands the list to the adapter, which rebinds every row. The subtitle changes only
 * through setTexts.
 */
package app.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.Html5Activity;
import com.obtazo.swiftlink.mirror.videosites.MediaWebsite;

import java.util.ArrayList;

public class WebsiteGridView extends LinearLayout {
    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView subtitleView;
    private WebsiteAdapter adapter;
    public WebsiteGridView(@NonNull Context context) {
        super(context);
        View parentView = LayoutInflater.from(context).inflate(R.layout.view_website_grid, this, true);
        recyclerView = parentView.findViewById(R.id.recycler_view);
        // Raw pixel offsets: 12 left and right, 8 top and bottom, and 8 above the first cell and
        // below the last, so the edges get the same 8 as the inner gaps.
        recyclerView.addItemDecoration(new GridSpacingDecoration(8, 12, 8, 8));
        titleView = parentView.findViewById(R.id.title);
        subtitleView = parentView.findViewById(R.id.subtitle);

        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        adapter = new WebsiteAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    public void setTexts(String title, String subtitle){
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }


    public void setWebsites(String title, ArrayList<MediaWebsite> websites){
        titleView.setText(title);
        adapter.setWebsites(websites);
    }

    private class WebsiteAdapter extends RecyclerView.Adapter{
        private ArrayList<MediaWebsite> websites;
        private final Context context;

        WebsiteAdapter(Context context){
            super();
            this.context = context;
        }
        public void setWebsites(ArrayList<MediaWebsite> websites){
            // The list is held by reference, so later changes to it show only after another
            // notify; null gives zero rows.
            this.websites = websites;
            notifyDataSetChanged();
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                // A null entry returns before the holder is touched.
                final MediaWebsite website = this.websites.get(position);
                if(website == null){
                    return;
                }
                WebsiteViewHolder websiteViewHolder = (WebsiteViewHolder) holder;
                String name = website.getName();
                // A null name leaves the text view's current text.
                if(name != null){
                    websiteViewHolder.nameView.setText(name);
                }
                // The listener captures this row's website, so a recycled holder gets a new
                // listener for its new entry.
                websiteViewHolder.nameView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Html5Activity.launch(context, website.getName(), website.getUrl());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return (null != websites ? websites.size() : 0);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the item layout's parameters apply
            // and RecyclerView attaches the view itself.
            return new WebsiteViewHolder(LayoutInflater.from(context).inflate(R.layout.item_website_nostyle, parent, false));
        }

        private class WebsiteViewHolder extends RecyclerView.ViewHolder{

            TextView nameView;
            public WebsiteViewHolder(@NonNull View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.website_name);
            }
        }
    }

}
