package com.obtazo.swiftlink.mirror.ui.filepicker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.popup.SpacingItemDecoration;
import mediabrowser.SelectableFile;

/**
 * Shows the contents of one folder as a grid or a list, configured only from its arguments. The
 * empty-folder hint is prepared on the first resume.
 */
public class FilesFragment extends Fragment {

    private boolean showGridName;
    private File folder;
    private String title;
    private boolean isGrid;
    private AtomicBoolean initialShown = new AtomicBoolean(false);
    private RecyclerView recyclerView;
    private TextView emptyView;
    private boolean pendingInit = false;

    public void throwAndLogError() {

        try {
            throw null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must match the ones the creator puts into the argument bundle.
        Bundle args = getArguments();
        folder = (File) args.getSerializable("folder");
        title = args.getString("title");
        isGrid = args.getBoolean("is_grid");
        showGridName = args.getBoolean("is_show_grid_name");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_file, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        if (isGrid) {
            // Grid mode always uses four columns per row.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext() ));
            recyclerView.addItemDecoration(new SpacingItemDecoration(10, 15, 50, 50));
        }

        emptyView = (TextView) rootView.findViewById(R.id.empty_view);

        // Lists the folder's entries, skipping hidden ones, as thumbnails in grid mode and as
        // detail rows otherwise. listFiles gives null for a folder that cannot be read.
        FileListAdapter adapter = new FileListAdapter(getContext(), isGrid, 0);
        recyclerView.setAdapter(adapter);
        List<SelectableFile> files = new ArrayList<>();
        File[] listed = folder.listFiles();
        if (listed != null) {
            for (File file : listed) {
                if (!file.isHidden()) files.add(new SelectableFile(file, false));
            }
        }
        adapter.addData(files, false);

        return rootView;
    }

    public void onEmptyHook() {
    }

    public void selectAll() {
        FileListAdapter adapter = (FileListAdapter) recyclerView.getAdapter();
        adapter.setRangeSelected(0, adapter.getItemCount() - 1, true);
    }

    public void deselectAll() {
        FileListAdapter adapter = (FileListAdapter) recyclerView.getAdapter();
        adapter.setRangeSelected(0, adapter.getItemCount() - 1, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onPause() {
        super.onPause();

    }



    @Override
    public void onResume() {
        super.onResume();


        // initialShown lets this block run once per instance, so later resumes leave the empty
        // view in whatever state it has been given since.
        if (!initialShown.get()) {
            initialShown.set(true);

            emptyView.setText(R.string.empty_folder_hint);
            emptyView.setVisibility(View.GONE);
            emptyView.setBackgroundColor(Color.WHITE);

        }
    }





}
