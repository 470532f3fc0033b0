/*
 * A bottom-anchored popup that lists the files of a playlist, highlights the one now playing and
 * lets the user pick a file or change the play mode. The MIME type of the first file decides the
 * look of the whole list. Audio shows as a vertical list of named rows with a menu button, and
 * anything else as a horizontal strip of rounded thumbnails. Taps on rows, on the menu button and
 * on the mode icon go to one PlaylistListener. The adapter's selectedPosition holds the highlight,
 * and both the popup (through selectItem) and the adapter's own click handlers change it.
 * RoundedCornersTransform draws each thumbnail into a same-sized bitmap with rounded corners.
 */
package app.popup;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.NoScrollLinearLayoutManager;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderSettings;
import app.util.FileUtils;
import com.obtazo.swiftlink.mirror.util.UiUtil;

import d0.i_2;
import k0.b_2;
import r0.d_2;

import java.io.File;
import java.util.ArrayList;

public class PlaylistPopup {
    private ImageView modeButton;
    private TextView doneView;
    private RecyclerView recyclerView;
    private PopupWindow popupWindow;
    private View contentView;
    private Context context;
    private PlaylistAdapter adapter;
    private PlaylistListener listener;
    private String fileType;
    /**
     * Parallel to playModeIcons: the icon at index i stands for the mode at index i, and both
     * arrays must keep the same length and order.
     */
    private RenderSettings.PlayMode[] playModes = new RenderSettings.PlayMode[]{RenderSettings.PlayMode.NormalPlayback,
    RenderSettings.PlayMode.RepeatOnePlayback, RenderSettings.PlayMode.RandomPlayback};
    private int[] playModeIcons = new int[]{R.mipmap.ic_play_mode_normal, R.mipmap.ic_play_mode_single, R.mipmap.ic_play_mode_random};
    /**
     * Index into playModes and playModeIcons. It must be 0 to 2, or initViews throws when it reads
     * the icon.
     */
    private int playModeIndex = 0;

    /**
     * files must not be empty, because the first entry is read to find the MIME type. The two
     * index arguments are not range-checked here.
     */
    public PlaylistPopup(Context context, ArrayList<File> files, PlaylistListener listener, int nowPlayingFileIndex, int playModeIndex){
        this.context = context;
        this.listener = listener;
        contentView = LayoutInflater.from(context).inflate(R.layout.view_playlist_popup, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable means a touch outside the popup dismisses it, and the
        // popup takes key events while it is shown.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.ThemeAppPopupDialog);
        File file = files.get(0);
        String path = file.getAbsolutePath();
        fileType = FileUtils.getMimeType(path);
        // Only the first file's type is checked, so a mixed list is shown entirely as audio rows
        // or entirely as thumbnails.
        adapter = new PlaylistAdapter(context, files, fileType.startsWith("audio"), listener);
        // Sets the inner adapter's private field directly, which the outer class is allowed to do;
        // the popup's later highlight changes also go through this field.
        adapter.selectedPosition = nowPlayingFileIndex;
        this.playModeIndex = playModeIndex;

        Log.e("onItemClicked:","StreamingPlayListPopWindow: new yi ge ");
        initViews(contentView);
    }

    private void initViews(View rootView){
        doneView = rootView.findViewById(R.id.tvDone);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        modeButton = rootView.findViewById(R.id.ivPlaylistPopupMode);
        // Shows the icon of the starting mode before any tap.
        modeButton.setBackground(context.getDrawable(playModeIcons[playModeIndex]));
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prefix increment runs before the modulo, so the index cycles 0, 1, 2, 0. For
                // example, from 2 it becomes 3 % 3 = 0, which is NormalPlayback.
                playModeIndex = ++playModeIndex % playModes.length;
                // The listener hears the new mode before the icon changes.
                listener.onPlayModeChanged(playModes[playModeIndex]);
                modeButton.setBackground(context.getDrawable(playModeIcons[playModeIndex]));
            }
        });

        // Both branches use NoScrollLinearLayoutManager: vertical rows for audio, horizontal for
        // thumbnails, each with its own spacing decoration.
        if (fileType.startsWith("audio")) {
            recyclerView.setLayoutManager(new NoScrollLinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new GridSpacingDecoration(15, 0, 15, 50));
        } else {
            LinearLayoutManager layoutManager = new NoScrollLinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new GridSpacingDecoration(0, 15, 0, 0));
        }

    }

    /**
     * notifyDataSetChanged rebinds every row, so both the old and the new highlight redraw; the
     * list then scrolls to bring the new row into view.
     */
    public void selectItem(int selectedPosition){
        adapter.selectedPosition = selectedPosition;
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(selectedPosition);
    }

    /**
     * Scrolls to the current item before the popup appears, so the playing file is in view when it
     * opens.
     */
    public void show(){
        recyclerView.smoothScrollToPosition(adapter.selectedPosition);
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    public boolean isShowing(){
        return popupWindow.isShowing();
    }

    public interface PlaylistListener{
        void onItemSelected(int selectedPosition);
        void onItemMenuClick(int selectedPosition, boolean isNowPlaying);
        void onPlayModeChanged(RenderSettings.PlayMode playMode);
    }


    /**
     * Has only one view type per list: isAudio, fixed at construction, picks the row layout for
     * every position.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private ArrayList<File> files;
        private PlaylistListener listener;
        private boolean isAudio;
        /**
         * Index of the highlighted row. It is not range-checked, so a value outside the list
         * highlights nothing.
         */
        private int selectedPosition = 0;

        public PlaylistAdapter(Context context, ArrayList<File> files, boolean isAudio, PlaylistListener listener){
            this.context = context;
            this.files = files;
            this.isAudio = isAudio;
            this.listener = listener;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (isAudio) {
                View audioItemView = LayoutInflater.from(context).inflate(R.layout.view_playlist_popup_audio_list_item, parent, false);
                return new AudioItemViewHolder(audioItemView);
            } else {
                View imageItemView = LayoutInflater.from(context).inflate(R.layout.view_playlist_popup_image_list_item, parent, false);
                return new ThumbnailViewHolder(imageItemView);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AudioItemViewHolder) {
                AudioItemViewHolder audioHolder = (AudioItemViewHolder) holder;
                // The selected audio row uses the ic_play_now icon and the 2ea3f2 text color, and
                // every other row the default icon and 374151 text. Both branches set both values
                // so that a recycled holder never keeps an old highlight.
                if (position == selectedPosition) {
                    i_2.t(context).v(R.mipmap.ic_play_now).m0().p(audioHolder.icon);
                    audioHolder.nameText.setTextColor(context.getColor(R.color.color_2ea3f2));
                } else {
                    i_2.t(context).v(R.mipmap.ic_playlist_audio_item_background).j0().p(audioHolder.icon);
                    audioHolder.nameText.setTextColor(context.getColor(R.color.color_374151));
                }
            } else if (holder instanceof ThumbnailViewHolder){
                ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;
                thumbnailViewHolder.updateSelection(position == selectedPosition);
            }

            // Click listeners are set again on every bind because holders are recycled, and each
            // one captures the position it was bound at.
            if (holder instanceof AudioItemViewHolder) {
                ((AudioItemViewHolder) holder).nameText.setText(files.get(position).getName());
                ((AudioItemViewHolder) holder).moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            // Passes whether the tapped row is the one now playing, then rebinds
                            // every row.
                            listener.onItemMenuClick(position, position == selectedPosition);
                            PlaylistAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                ((AudioItemViewHolder) holder).nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            listener.onItemSelected(position);
                            // Only the two affected rows are rebound. For example, with row 2
                            // selected, a tap on row 5 rebinds rows 5 and 2; a tap on the selected
                            // row rebinds that row twice.
                            int lastPosition = selectedPosition;
                            selectedPosition = position;
                            PlaylistAdapter.this.notifyItemChanged(position);
                            PlaylistAdapter.this.notifyItemChanged(lastPosition);
                        }

                    }
                });
            } else if (holder instanceof ThumbnailViewHolder) {
                // The thumbnail is loaded from the file itself through RoundedCornersTransform
                // with a 5 dp radius.
                i_2.t(context).u(files.get(position)).e0(new RoundedCornersTransform(context,5)).p(((ThumbnailViewHolder) holder).thumbnail);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same selection swap as the audio rows, except that here the whole item
                        // is the tap target.
                        listener.onItemSelected(position);
                        int lastPosition = selectedPosition;
                        selectedPosition = position;
                        PlaylistAdapter.this.notifyItemChanged(position);
                        PlaylistAdapter.this.notifyItemChanged(lastPosition);
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return files.size();
        }

    }
    /**
     * A non-static inner class, so it can use the popup's context field to load the selected icon.
     */
    private class ThumbnailViewHolder extends RecyclerView.ViewHolder{
        ImageView thumbnail;
        ImageView selectedIcon;
        LinearLayout selectedBorder;

        public ThumbnailViewHolder(@NonNull View itemView) {
            super(itemView);
            selectedBorder = itemView.findViewById(R.id.selectedBorder);
            selectedIcon = itemView.findViewById(R.id.ivSelectedButton);
            thumbnail = itemView.findViewById(R.id.ivThumbnail);
        }

        public void updateSelection(boolean selected){
            if (selected) {
                selectedBorder.setVisibility(View.VISIBLE);
                i_2.t(context).v(R.mipmap.ic_play_now).m0().O().p(selectedIcon);
            } else {
                // INVISIBLE rather than GONE keeps the border's space, so items don't shift when
                // the selection moves.
                selectedBorder.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class AudioItemViewHolder extends RecyclerView.ViewHolder{
        private ImageView icon;
        private TextView nameText;
        private ImageView moreButton;
        public AudioItemViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivPlaylistAudioListItem);
            nameText = itemView.findViewById(R.id.tvPlaylistAudioListItemName);
            moreButton = itemView.findViewById(R.id.ivPlaylistAudioListItemMore);
        }
    }


    /**
     * The radius is stored in pixels, converted once from the dp value passed to the constructor.
     */
    public class RoundedCornersTransform extends d_2{
        private  float radius = 0f;

        public RoundedCornersTransform(Context context,int dpRadus) {
            super(context);
            radius =UiUtil.dpToPx(context,dpRadus);
        }

        /**
         * A null input gives null. Otherwise it takes a bitmap from the pool, or creates one of
         * the same size, and paints the source through a clamped BitmapShader as an anti-aliased
         * rounded rectangle covering the full bounds.
         */
        private Bitmap roundBitmap(b_2 pool, Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }

            Bitmap result = pool.b(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());

            canvas.drawRoundRect(rectF, radius, radius, paint);
            return result;
        }


        /**
         * outWidth and outHeight are ignored: the result always has the input bitmap's size.
         */
        @Override
        protected Bitmap b(b_2 pool, Bitmap toTransform, int outWidth, int outHeight) {
            return roundBitmap(pool, toTransform);
        }

        @Override
        public String getId() {
            // The rounded pixel radius goes into the id, so transforms with different radii give
            // different ids. For example, 5 dp at density 3.0 gives 15 px and an id ending in
            // "15".
            return getClass().getName() + Math.round(radius);
        }
    }
}
