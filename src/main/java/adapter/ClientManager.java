package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The step pages under the help video: each DialogAction gives a step title and a description in
 * the colour the caller passed; a tap on the description runs the step's action.
 */
public class ClientManager extends RecyclerView.Adapter<ClientManager.StepHolder> {
    private final Context context;
    private final List<?> source;
    private final List<DialogAction> steps = new ArrayList<>();

    static class StepHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        StepHolder(View view) {
            super(view);
            title = view.findViewById(R.id.step_title);
            description = view.findViewById(R.id.step_description);
        }
    }

    public ClientManager(Context context, List<?> items) {
        this.context = context;
        this.source = items;
    }

    /** Takes the steps from the list handed to the constructor. */
    public void initialize() {
        steps.clear();
        for (Object item : source) {
            steps.add((DialogAction) item);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public StepHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StepHolder(LayoutInflater.from(context).inflate(R.layout.item_video_step, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StepHolder holder, int position) {
        DialogAction step = steps.get(position);
        holder.title.setText(step.getTitle());
        holder.description.setText(step.getSubtitle());
        holder.description.setTextColor(step.getTextColor());
        holder.description.setOnClickListener(step.getListener());
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }
}
