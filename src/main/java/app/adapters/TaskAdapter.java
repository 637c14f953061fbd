/*
 * Shows tasks in a RecyclerView, each with an optional alert line above a message and an optional
 * click action. TaskItem's one-argument constructor makes a plain message with no alert and no
 * action, while the three-argument form supplies all three. The message's styling depends on
 * whether the item has an action.
 */
package app.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.rki.R;

import java.util.ArrayList;
import java.util.List;

import app.intents.ColorManager;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {

    private final ColorManager styler;

    public static class TaskItem {
        private final String alert, message;
        private final View.OnClickListener onClick;

        public TaskItem(String message) {
            // Delegates with a null alert and a null onClick, giving a row whose alert is hidden
            // and that has no click action.
            this(null, message, null);
        }

        public TaskItem(String alert, String message, View.OnClickListener onClick) {
            this.alert = alert;
            this.message = message;
            this.onClick = onClick;
        }
    }

    private final List<TaskItem> items;

    public TaskAdapter(ColorManager styler) {
        this.styler = styler;

        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false), styler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(TaskItem entry) {
        items.add(entry);
        // Announces only the new last position.
        notifyItemInserted(items.size() - 1);
    }

    static class TaskViewHolder extends RecyclerView.ViewHolder {
        private final View rowView;
        private final TextView alert;
        private final TextView message;
        private final ColorManager styler;

        private TaskViewHolder(View itemView, ColorManager styler) {
            super(itemView);
            rowView = itemView;
            alert = itemView.findViewById(R.id.textview_task_alert);
            message = itemView.findViewById(R.id.textview_task_message);
            this.styler = styler;
        }

        private void bind(TaskItem entry) {
            // Text and colour are set even for a null alert, so a recycled row never keeps the old
            // alert; the next line then hides it.
            alert.setText(entry.alert);
            styler.applyErrorColor(alert);
            // TextUtils.isEmpty is true for both null and "", so either case collapses the alert
            // with GONE.
            alert.setVisibility(TextUtils.isEmpty(entry.alert) ? View.GONE : View.VISIBLE);
            message.setText(entry.message);
            // Items without an action get the body colour and items with one get primary-text
            // styling, so rows with an action look different from plain ones.
            if (entry.onClick == null) {
                styler.applyBodyColor(message);
            } else
                styler.stylePrimaryText(message);
            // A null value clears any listener left by an earlier bind.
            rowView.setOnClickListener(entry.onClick);
        }
    }
}
