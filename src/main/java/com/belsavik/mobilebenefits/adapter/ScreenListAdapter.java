package com.belsavik.mobilebenefits.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapters.BindableListAdapter;
import app.adapters.ErrorPositioner;
import app.intents.ColorManager;

/**
 * Shows the items of a screen's lists in a ListView, one row each: the item's lines, its input (a
 * text field, a check box, or the date or choice picked so far), its validation error, the button
 * of a screen action, and the row of a file attached on the device. A tap runs the item's click
 * behaviour; what the user types or checks goes into the item's input, which the screen's form
 * posts. GroupedListAdapter adds the list titles, ContactInfoAdapter lays lines out for contacts.
 */
public class ScreenListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, BindableListAdapter, ErrorPositioner {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_TEXT_FIELD = 2;
    private static final int TYPE_CHECKBOX = 3;
    private static final int TYPE_ACTION = 4;

    /** A list title (item null), or an item with the index of its list and its index there. */
    static final class Row {
        final String title;
        final ListItem item;
        final int section;
        final int position;

        Row(String title, ListItem item, int section, int position) {
            this.title = title;
            this.item = item;
            this.section = section;
            this.position = position;
        }
    }

    protected final Context context;
    protected final ColorManager colorManager;
    final List<Row> rows = new ArrayList<>();
    private Activity activity;

    protected ScreenListAdapter(Context context, ColorManager colorManager) {
        this.context = context;
        this.colorManager = colorManager;
    }

    /** The items of one list (none when null), shown in host. */
    public ScreenListAdapter(Context context, List<ListItem> listItems, Activity host, ColorManager colorManager) {
        this(context, colorManager);
        ScreenList list = new ScreenList();
        list.listItems = listItems;
        bindLists(host, Collections.singletonList(list));
    }

    @Override
    public void bindLists(Activity activity, List<ScreenList> lists) {
        this.activity = activity;
        rows.clear();
        for (int section = 0; section < lists.size(); section++) {
            ScreenList list = lists.get(section);
            if (list == null) {
                continue;
            }
            if (showsListTitles() && list.title != null) {
                rows.add(new Row(list.title, null, section, -1));
            }
            List<ListItem> items = list.listItems == null ? Collections.<ListItem>emptyList() : list.listItems;
            for (int position = 0; position < items.size(); position++) {
                if (items.get(position) != null) {
                    rows.add(new Row(null, items.get(position), section, position));
                }
            }
        }
        notifyDataSetChanged();
    }

    /** Whether each titled list gets a title row. */
    protected boolean showsListTitles() {
        return false;
    }

    /** The layout of one line of an item, with the line's name and value. */
    protected int getLineLayout() {
        return R.layout.item_screenlist_line;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /** The row's ListItem, or the title of a title row. */
    @Override
    public Object getItem(int position) {
        Row row = rows.get(position);
        return row.item != null ? row.item : row.title;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = rows.get(position).item;
        if (item == null) {
            return TYPE_TITLE;
        } else if (item.actionListener != null) {
            return TYPE_ACTION;
        } else if (item.input != null && item.input.textField != null) {
            return TYPE_TEXT_FIELD;
        } else if (item.input != null && item.input.checkbox != null) {
            return TYPE_CHECKBOX;
        }
        return TYPE_ITEM;
    }

    /** Only plain item rows take list taps; the others' own views do. */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);
        switch (getItemViewType(position)) {
            case TYPE_TITLE:
                TextView title = (TextView) inflate(convertView, R.layout.item_screenlist_title, parent);
                title.setText(row.title);
                colorManager.styleCardTitle(title);
                return title;
            case TYPE_ACTION:
                return getActionView(row.item, convertView, parent);
            case TYPE_TEXT_FIELD:
                return getTextFieldView(row, convertView, parent);
            case TYPE_CHECKBOX:
                return getCheckBoxView(row.item, convertView, parent);
            default:
                return getItemView(row.item, convertView, parent);
        }
    }

    private View inflate(View convertView, int layout, ViewGroup parent) {
        return convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
    }

    private View getActionView(ListItem item, View convertView, ViewGroup parent) {
        View view = inflate(convertView, R.layout.item_screenlist_action, parent);
        MaterialButton button = view.findViewById(R.id.button_screenlist_action);
        button.setText(firstLineName(item));
        button.setOnClickListener(item.actionListener);
        colorManager.styleButton(button);
        return view;
    }

    /**
     * The field writes every change into the input of the item it shows now (kept as its tag), so
     * a recycled field never writes into the item it showed before.
     */
    private View getTextFieldView(Row row, View convertView, ViewGroup parent) {
        View view = inflate(convertView, R.layout.item_screenlist_textfield, parent);
        TextInputLayout layout = view.findViewById(R.id.textinputlayout_screenlist);
        EditText editText = view.findViewById(R.id.edittext_screenlist);
        if (convertView == null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                    ListItem shown = (ListItem) editText.getTag();
                    if (shown != null) {
                        shown.input.textField.setValue(text.toString());
                    }
                }
            });
        }
        ListItemInput input = row.item.input;
        if (input.textField.getValue() == null) {
            input.textField.setValue(input.textField.defaultValue);
        }
        editText.setTag(null);
        boolean numeric = input.textField.increment > 0 || input.textField.maxValue > input.textField.minValue;
        editText.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
        editText.setFilters(input.textField.maxLength > 0
                ? new InputFilter[]{new InputFilter.LengthFilter(input.textField.maxLength)} : new InputFilter[0]);
        editText.setText(input.textField.getValue());
        editText.setTag(row.item);
        editText.setTag(R.id.keyAdapterSectionPosition, row.section);
        editText.setTag(R.id.keyItemPositionWithinAdapter, row.position);
        editText.setOnFocusChangeListener(row.item.onFocusChangeListener);
        // the label is the item's line name (input.title is the phrase its messages name it by)
        layout.setHint(firstLineName(row.item) != null ? firstLineName(row.item) : input.title);
        layout.setPlaceholderText(input.textField.hint);
        layout.setError(input.getShownValidationErrorMessage());
        colorManager.styleTextInputLayout(layout);
        colorManager.applyBodyColor(editText);
        return view;
    }

    private View getCheckBoxView(ListItem item, View convertView, ViewGroup parent) {
        View view = inflate(convertView, R.layout.item_screenlist_checkbox, parent);
        CheckBox checkBox = view.findViewById(R.id.checkbox_screenlist);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(item.input.title != null ? item.input.title : firstLineName(item));
        checkBox.setChecked(item.input.checkbox.isChecked);
        checkBox.setOnCheckedChangeListener((button, checked) -> item.input.checkbox.isChecked = checked);
        colorManager.applyCheckBoxStyle(checkBox);
        bindError(view, item);
        return view;
    }

    /**
     * Lines, then the date or choice an input holds; a file attached on the device gets an icon,
     * and the next-page row reads as a link.
     */
    private View getItemView(ListItem item, View convertView, ViewGroup parent) {
        View view = inflate(convertView, R.layout.item_screenlist_item, parent);
        LinearLayout linesLayout = view.findViewById(R.id.linearlayout_screenlist_lines);
        linesLayout.removeAllViews();
        List<Line> lines = new ArrayList<>(item.lines == null ? Collections.<Line>emptyList() : item.lines);
        if (lines.isEmpty() && item.input != null && item.input.title != null) {
            lines.add(new Line(item.input.title));
        }
        for (Line line : lines) {
            View lineView = LayoutInflater.from(context).inflate(getLineLayout(), linesLayout, false);
            TextView name = lineView.findViewById(R.id.textview_screenlist_linename);
            TextView value = lineView.findViewById(R.id.textview_screenlist_linevalue);
            name.setText(line.name);
            value.setText(line.value);
            value.setVisibility(line.value == null ? View.GONE : View.VISIBLE);
            lineView.setContentDescription(line.accessibilityText);
            if ("NextPage".equals(item.content)) {
                colorManager.styleAccentText(name);
            } else {
                colorManager.applyBodyColor(name);
            }
            colorManager.applySecondaryTextColor(value);
            linesLayout.addView(lineView);
        }

        TextView inputValue = view.findViewById(R.id.textview_screenlist_inputvalue);
        String displayString = item.input == null ? null : item.input.getDisplayString();
        inputValue.setText(displayString);
        inputValue.setVisibility(displayString == null ? View.GONE : View.VISIBLE);
        colorManager.stylePrimaryText(inputValue);

        ImageView icon = view.findViewById(R.id.imageview_screenlist_attachment);
        icon.setVisibility(item.getFileSlot() == null ? View.GONE : View.VISIBLE);
        colorManager.tintIcon(icon);
        bindError(view, item);
        return view;
    }

    private void bindError(View view, ListItem item) {
        TextView error = view.findViewById(R.id.textview_screenlist_error);
        String message = errorOf(item);
        error.setText(message);
        error.setVisibility(message == null ? View.GONE : View.VISIBLE);
        colorManager.applyErrorColor(error);
    }

    private static String errorOf(ListItem item) {
        return item == null || item.input == null ? null : item.input.getShownValidationErrorMessage();
    }

    private static String firstLineName(ListItem item) {
        return item.lines == null || item.lines.isEmpty() || item.lines.get(0) == null ? null : item.lines.get(0).name;
    }

    /** Runs the tapped item's click behaviour; parent maps the position past any header views. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ListItem) {
            ListItem listItem = (ListItem) item;
            if (listItem.onClickBehavior == null && listItem.uri != null && activity instanceof BaseActivity) {
                // a plain row links to its screen
                ((BaseActivity) activity).startListItem(listItem, BaseActivity.NavigationLevel.Other);
            } else {
                listItem.executeOnClickBehavior();
            }
        }
    }

    @Override
    public int getFirstErrorPosition(ListView listView) {
        for (int index = 0; index < rows.size(); index++) {
            if (errorOf(rows.get(index).item) != null) {
                return index + listView.getHeaderViewsCount();
            }
        }
        return 0;
    }

    /**
     * A drag ends the edit of a text field: the field could scroll out of sight and be reused for
     * another row while the keyboard still types into it.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        View focused = activity == null ? null : activity.getCurrentFocus();
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL && focused instanceof EditText) {
            focused.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
