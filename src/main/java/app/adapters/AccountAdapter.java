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

/**
 * Adapter for the accounts card on Home: one row per account with its name, balance and second
 * line, or one plain message row when there are no accounts. Items are only ever appended.
 */
public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

    private final ColorManager styler;
    private final List<AccountItem> items = new ArrayList<>();

    public static class AccountItem {
        private final String name, value, description;
        private final View.OnClickListener onClick;

        /** An account row that opens the account when tapped. */
        public AccountItem(String name, String value, String description, View.OnClickListener onClick) {
            this.name = name;
            this.value = value;
            this.description = description;
            this.onClick = onClick;
        }

        /** A plain message row (no accounts), with no balance and no click listener. */
        public AccountItem(String name) {
            this(name, null, null, null);
        }
    }

    public AccountAdapter(ColorManager styler) {
        this.styler = styler;
    }

    public void addItem(AccountItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account, parent, false));
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class AccountViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView value;
        private final TextView description;

        AccountViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textview_account_name);
            value = itemView.findViewById(R.id.textview_account_value);
            description = itemView.findViewById(R.id.textview_account_description);
        }

        /**
         * Every view is set on each bind, since holders are recycled: an empty balance or second line
         * is hidden, and a row without a listener is not clickable.
         */
        void bind(AccountItem item) {
            name.setText(item.name);
            value.setText(item.value);
            value.setVisibility(TextUtils.isEmpty(item.value) ? View.GONE : View.VISIBLE);
            description.setText(item.description);
            description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
            // Accounts read as primary text; the no-accounts message as body text, like a plain task.
            if (item.onClick == null) {
                styler.applyBodyColor(name);
            } else {
                styler.stylePrimaryText(name);
            }
            styler.stylePrimaryText(value);
            styler.applySecondaryTextColor(description);
            itemView.setOnClickListener(item.onClick);
            itemView.setClickable(item.onClick != null);
        }
    }
}
