/*
 * Shows a bottom-anchored playlist of files in a popup, with a button that cycles the play mode.
 * The MIME type of the first file decides the layout for the whole list. Audio files appear as a
 * vertical list of named rows with a check icon. Other files appear as a horizontal strip of
 * rounded thumbnails. Taps on rows and on the mode button are reported to a PlaylistCallback,
 * while the adapter tracks the highlighted position itself. The constructor inflates the views and
 * needs the adapter and media type ready before initViews runs. After that, show and selectItem
 * may be called at any time.
 */
package app.popup;

import app.remote.RenderSettings;
import app.util.FileUtils;
import app.util.UiUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.NoScrollLinearLayoutManager;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

public class StreamingPlayListPopWindow {
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    private Context context;
    private View contentView;
    private TextView titleView;
    private ImageView playModeButton;
    private PopupWindow popupWindow;
    private PlaylistCallback callback;
    private String mediaType;
    /**
     * Parallel to modeIcons: the same playModeIndex picks both the mode sent to the callback and
     * the icon drawn on the button.
     */
    private RenderSettings.PlayMode[] playModes = new RenderSettings.PlayMode[]{RenderSettings.PlayMode.NormalPlayback,
            RenderSettings.PlayMode.RepeatOnePlayback, RenderSettings.PlayMode.RandomPlayback};
    private int[] modeIcons = new int[]{R.drawable.video_streaming_play_all, R.drawable.video_streaming_play_circle, R.drawable.video_streaming_play_random};
    /**
     * Index into playModes and modeIcons; the constructor sets it from currentPlayMode, and each
     * button tap advances it.
     */
    private int playModeIndex = 0;

    /**
     * items must be non-empty and hold File objects. currentPlayMode must be 0 to 2, or the icon
     * lookup in initViews fails.
     */
    public StreamingPlayListPopWindow(Context context, ArrayList items, PlaylistCallback callback, int currentPos, int currentPlayMode) {
        this.context = context;
        this.callback = callback;
        contentView = LayoutInflater.from(context).inflate(R.layout.streaming_playlist_pop_up, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.Animation);
        // Only item 0 is inspected, so a mixed list follows whatever type its first file has.
        mediaType = FileUtils.getMimeType(((File) items.get(0)).getAbsolutePath());

        adapter = new PlaylistAdapter(this.context, items, mediaType.startsWith("audio"), callback);
        // The selection is stored before the views exist, so the first bind already highlights the
        // current item.
        adapter.setSelectedPosition(currentPos);
        playModeIndex = currentPlayMode;
        Log.e("onItemClicked:", "StreamingPlayListPopWindow: new yi ge ");
        // Must come last, because initViews reads mediaType and attaches the adapter built above.
        initViews(contentView);

    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Rebinds every row so the old highlight is cleared, then scrolls the new one into view; this
     * covers selections made outside the popup.
     */
    public void selectItem(int position) {
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(position);
    }

    public void show() {
        // The scroll is requested before showing, so the list opens at the current item.
        recyclerView.smoothScrollToPosition(adapter.getSelectedPosition());
        // The popup is anchored to its own content view, at the bottom with full width.
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    private void initViews(View contentView) {
        titleView = contentView.findViewById(R.id.tv_playlist);
        recyclerView = contentView.findViewById(R.id.recyclerView);
        playModeButton = contentView.findViewById(R.id.btn_play_mode);
        // Shows the icon for the starting mode; a currentPlayMode outside 0 to 2 fails here.
        playModeButton.setBackground(context.getDrawable(modeIcons[playModeIndex]));
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        playModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index wraps around: from 2 (random) it becomes 3 % 3 = 0, which is normal
                // playback. The callback is told before the icon changes.
                playModeIndex++;
                playModeIndex = playModeIndex % playModes.length;
                callback.onPlayModeChanged(playModes[playModeIndex]);
                playModeButton.setBackground(context.getDrawable(modeIcons[playModeIndex]));
            }
        });

        if (mediaType.startsWith("audio")) {
            recyclerView.setLayoutManager(new NoScrollLinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
            // Audio rows get 15px above and below each item, 15px above the first and 50px below
            // the last.
            recyclerView.addItemDecoration(new SpacingItemDecoration(15, 0, 15, 50));
        } else {
            LinearLayoutManager manager = new NoScrollLinearLayoutManager(context);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);
            // This uses the four-argument constructor, which treats the list as vertical, so its
            // start and end values (both 0) replace top and bottom. Each thumbnail therefore gets
            // 15px on the left and right, first and last included.
            recyclerView.addItemDecoration(new SpacingItemDecoration(0, 15, 0, 0));
        }
    }

    /**
     * Owns the highlighted position. audioMode is fixed at construction and chooses one row type
     * for all items, since no view type is reported.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private boolean audioMode = false;

        private ArrayList items;
        private PlaylistCallback callback;
        /**
         * Changed both by the outer class through setSelectedPosition and by row taps inside the
         * adapter.
         */
        private int selectedPosition = 0;

        public PlaylistAdapter(Context context, ArrayList items, boolean audioMode, PlaylistCallback callback) {
            this.context = context;
            this.items = items;
            this.audioMode = audioMode;
            this.callback = callback;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (audioMode) {
                View v = LayoutInflater.from(context).inflate(R.layout.item_audio_add, parent, false);
                return new AudioItemHolder(v);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.item_mirror_video_layout, parent, false);
                return new VideoItemHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners capture the position from the current bind; rebinding after
            // notifyItemChanged replaces them with fresh ones.
            if (holder instanceof AudioItemHolder) {
                AudioItemHolder audioItemHolder = (AudioItemHolder) holder;
                // The selected audio row shows the animated running icon and white text; the other
                // rows show the static music icon in the white_60 colour.
                if (position == selectedPosition) {
                    Glide.with(context).asGif()
                            .load(R.drawable.music_play_running)
                            .into(audioItemHolder.thumbnail);
                    audioItemHolder.nameText.setTextColor(context.getColor(R.color.white));
                } else {
                    Glide.with(context).asBitmap()
                            .load(R.drawable.playlist_icon_music)
                            .into(audioItemHolder.thumbnail);
                    audioItemHolder.nameText.setTextColor(context.getColor(R.color.white_60));
                }
                audioItemHolder.nameText.setText(((File) items.get(position)).getName());
                // checked is true only for the row that is currently selected. After reporting it,
                // every row is rebound.
                audioItemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            boolean checked = position == selectedPosition;
                            callback.onItemChecked(position, checked);
                            StreamingPlayListPopWindow.PlaylistAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                audioItemHolder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onPositionSelected(position);
                            // The old position is read before selectedPosition changes, so notifyItemChanged
                            // receives both the new row and the previous one.
                            int oldPos = selectedPosition;
                            selectedPosition = position;
                            notifyItemChanged(position);
                            notifyItemChanged(oldPos);
                        }
                    }
                });
            } else if (holder instanceof VideoItemHolder) {
                VideoItemHolder viewHolder = (VideoItemHolder) holder;
                if (position == selectedPosition) {
                    viewHolder.setSelected(true);
                } else {
                    viewHolder.setSelected(false);
                }
                // The file is loaded as a thumbnail with 5dp rounded corners via
                // RoundedCornersTransform.
                Glide.with(context).load((File) items.get(position))
                        .transform(new RoundedCornersTransform(context, 5))
                        .into(viewHolder.thumbnail);
                // Reports the tap, then rebinds only the new and previous rows so the highlight
                // moves without refreshing the whole list.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onPositionSelected(position);
                        int oldPos = selectedPosition;
                        selectedPosition = position;
                        notifyItemChanged(position);
                        notifyItemChanged(oldPos);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class AudioItemHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private TextView nameText;
        private ImageView checkBox;

        public AudioItemHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_audio_icon);
            nameText = itemView.findViewById(R.id.tv_audio_name);
            checkBox = itemView.findViewById(R.id.iv_audio_checkbox);
        }
    }


    private class VideoItemHolder extends RecyclerView.ViewHolder {

        LinearLayout selectedOverlay;
        ImageView selectedIcon;
        ImageView thumbnail;

        public VideoItemHolder(View itemView) {
            super(itemView);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            selectedIcon = itemView.findViewById(R.id.selected_icon);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }

        /**
         * INVISIBLE rather than GONE keeps the overlay's space, so thumbnail sizes stay the same
         * whether or not a row is selected. The animated icon uses the outer popup's context.
         */
        public void setSelected(boolean selected) {
            if (selected) {
                selectedOverlay.setVisibility(View.VISIBLE);
                Glide.with(context).asGif()
                        .load(R.drawable.music_play_running)
                        .fitCenter()
                        .into(selectedIcon);
            } else {
                selectedOverlay.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Implemented by the owner of the popup. onPositionSelected and onItemChecked carry adapter
     * positions, and onPlayModeChanged carries the newly chosen mode.
     */
    public interface PlaylistCallback {
        void onItemChecked(int position, boolean checked);

        void onPositionSelected(int position);

        void onPlayModeChanged(RenderSettings.PlayMode playModes);
    }

    /**
     * 圆角设置
     */
    public class RoundedCornersTransform extends BitmapTransformation {
        /**
         * Corner radius in pixels, converted once from dp in the constructor.
         */
        private float radius = 0f;

        public RoundedCornersTransform(Context context, int dp) {
            this.radius = UiUtil.dpToPx(context, dp);//圆角大小px
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return roundBitmap(pool, toTransform);
        }

        private Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }
            // A pooled bitmap of matching size is reused when the pool has one; otherwise a new
            // one is allocated.
            Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // The clamped shader paints the source pixels exactly onto a round rectangle the size
            // of the bitmap, so the area outside the corners stays unpainted.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawRoundRect(rectF, radius, radius, paint);
            return result;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The radius is part of the cache key, so thumbnails cached with different radii do
            // not overwrite each other.
            messageDigest.update(("GlideRoundTransform" + radius).getBytes(StandardCharsets.UTF_8));
        }
    }
}
