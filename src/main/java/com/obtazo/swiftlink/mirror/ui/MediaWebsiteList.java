/*
 * Shows a titled three-column grid of website names, and tapping a name opens that site in
 * Html5Activity. Only the single-argument constructor inflates the layout and wires up the
 * RecyclerView and its adapter; the attribute constructors only call the parent. One setData
 * overload replaces the adapter's list and refreshes the grid. The other sets only the title and
 * the empty-favourites text.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.Html5Activity;
import com.obtazo.swiftlink.mirror.videosites.MediaWebsite;

import java.util.ArrayList;

public class MediaWebsiteList extends LinearLayout {

    private RecyclerView recyclerView;
    private WebsiteAdapter adapter;
    private TextView txtTitle;
    private TextView txtFavoriteEmpty;

    public MediaWebsiteList(Context context) {
        super(context);

        // Inflating with attachToRoot true adds the layout's children to this view, so the lookups
        // below search its own children.
        View view = LayoutInflater.from(context).inflate(R.layout.serial_websites_item, this, true);
        recyclerView = view.findViewById(R.id.reViewWebSites);
        recyclerView.addItemDecoration(new SpacesItemDecoration(8, 12, 8, 8));
        txtTitle = view.findViewById(R.id.txtTitle);
        txtFavoriteEmpty = view.findViewById(R.id.text_favorite_empty);

        // Set here because a view built in code has no layout params from XML: it fills the
        // parent's width and wraps its content height.
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        adapter = new WebsiteAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    public MediaWebsiteList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaWebsiteList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(String title, ArrayList<MediaWebsite> websites) {
        txtTitle.setText(title);
        // The list is kept by reference; later changes to it show only after another setData
        // refreshes the adapter.
        adapter.setWebsites(websites);
    }

    public void setData(String title, String favoriteEmptyText) {
        txtTitle.setText(title);
        // Does not touch the adapter, so any grid items already set stay on screen.
        txtFavoriteEmpty.setText(favoriteEmptyText);
    }

    /**
     * A raw adapter, so onBindViewHolder casts each holder to GridItemViewHolder itself.
     */
    private class WebsiteAdapter extends RecyclerView.Adapter {

        private final Context mContext;
        private ArrayList<MediaWebsite> mWebsites;

        WebsiteAdapter(Context context) {
            this.mContext = context;
        }

        public void setWebsites(ArrayList<MediaWebsite> newWebsites) {
            mWebsites = newWebsites;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GridItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.media_website_item, parent, false));

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Any exception while binding, such as a position past the end of the list, is caught
            // and printed, and the row is left as it was.
            try {
                MediaWebsite website = mWebsites.get(position);
                // A null entry returns early, leaving the holder's previous text and click
                // listener in place.
                if (website == null) return;
                GridItemViewHolder viewHolder = (GridItemViewHolder) holder;
                String websiteName = website.getName();
                if (websiteName != null) {
                    viewHolder.txtWebsiteName.setText(websiteName);
                }
                // Set even when the name is null; the captured website passes its name as the
                // title and its URL to Html5Activity.launch.
                viewHolder.txtWebsiteName.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Html5Activity.launch(mContext, website.getName(), website.getUrl());
                            }
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null list, before any setWebsites call, counts as an empty grid.
            return mWebsites != null ? mWebsites.size() : 0;
        }

        private class GridItemViewHolder extends RecyclerView.ViewHolder {
            TextView txtWebsiteName;

            GridItemViewHolder(View itemView) {
                super(itemView);
                txtWebsiteName = itemView.findViewById(R.id.txtWebsiteName);
            }
        }
    }
}
