/*
 * Tests GroupedListAdapter against a Screen parsed from JSON with Moshi: two lists become five
 * adapter rows, each list's title row followed by its item rows (0 "Contact us", 1 phone, 2 help,
 * 3 "Claim", 4 description). Setup builds a themed activity and a ListView with a non-selectable
 * header view, and sets the adapter as both the ListView's adapter and its click listener. Each
 * test binds freshly cloned lists, then inflates rows through getView. The header holds ListView
 * position 0, so ListView positions run one ahead of adapter positions, and the position
 * assertions and the simulated tap depend on that offset.
 */
package com.belsavik.mobilebenefits.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.moshi.Moshi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.intents.ColorManager;
import app.json.JsonAdapterFactory;

@RunWith(RobolectricTestRunner.class)
public class ScreenListAdapterTest {

    /**
     * Two lists: the first has an item with a dialable uri and one name/value line, and an item
     * carrying a message; the second has one required text input titled "Description" with an
     * empty text field.
     */
    private static final String SCREEN_JSON = "{\"content\":\"Claim\",\"lists\":["
            + "{\"title\":\"Contact us\",\"listItems\":["
            + "{\"content\":\"Phone\",\"uri\":\"tel:18005550100\",\"lines\":[{\"name\":\"Call us\",\"value\":\"1-800-555-0100\"}]},"
            + "{\"content\":\"Help\",\"listItemMessage\":{\"title\":\"Help\",\"text\":\"Ask us\"},\"lines\":[{\"name\":\"Help\"}]}]},"
            + "{\"title\":\"Claim\",\"listItems\":["
            + "{\"content\":\"Description\",\"input\":{\"title\":\"Description\",\"isRequired\":true,\"textField\":{}}}]}]}";

    private FragmentActivity activity;
    private Screen screen;
    private ListView listView;
    private GroupedListAdapter adapter;

    @Before
    public void bindScreen() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The theme is applied before any row is inflated, so every row takes its styling from it.
        activity.setTheme(R.style.Theme_MobileBenefits);
        // The app's JsonAdapterFactory is registered so Screen is read with the same adapters the
        // app uses.
        screen = new Moshi.Builder().add(new JsonAdapterFactory()).build().adapter(Screen.class).fromJson(SCREEN_JSON);
        listView = new ListView(activity);
        // Passing false for isSelectable keeps the header out of clicks, but it still shifts every
        // ListView position up by one.
        listView.addHeaderView(new View(activity), null, false);
        adapter = new GroupedListAdapter(activity, new ColorManager());
        listView.setAdapter(adapter);
        // The adapter handles its own clicks, so performItemClick in the tap test reaches the
        // adapter's behaviour handling.
        listView.setOnItemClickListener(adapter);
    }

    /**
     * Inflates a new view each call (no convertView) at an adapter position, not a ListView
     * position.
     */
    private View row(int position) {
        return adapter.getView(position, null, listView);
    }

    @Test
    public void listTitlesThenTheirItemsWithTheirLines() {
        adapter.bindLists(activity, screen.getClonedLists());

        // Two title rows plus two items and one item gives 5.
        assertEquals(5, adapter.getCount());
        assertEquals("Contact us", ((TextView) row(0)).getText().toString());
        LinearLayout lines = row(1).findViewById(R.id.linearlayout_screenlist_lines);
        // The phone item has a single line, so its name and value views are in the first child of
        // the lines layout.
        assertEquals("Call us", ((TextView) lines.getChildAt(0).findViewById(R.id.textview_screenlist_linename)).getText().toString());
        assertEquals("1-800-555-0100", ((TextView) lines.getChildAt(0).findViewById(R.id.textview_screenlist_linevalue)).getText().toString());
        assertEquals("Claim", ((TextView) row(3)).getText().toString());
        // The list's header view comes first: the description is the fifth row of the adapter.
        assertEquals(5, adapter.getPositionForItem(listView, 1, 0));
    }

    @Test
    public void anEmptyRequiredFieldShowsItsErrorAndWhatIsTypedGoesIntoTheForm() {
        adapter.bindLists(activity, screen.getClonedLists());
        // Turns on validation messages; "%s" is filled with the input's title, which gives
        // "Description is required" for the empty required field.
        screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true,
                Collections.singletonMap("NotSpecified", "%s is required"));

        View field = row(4);
        assertEquals("Description is required", ((TextInputLayout) field.findViewById(R.id.textinputlayout_screenlist)).getError().toString());
        // Adapter row 4 plus the header view gives ListView position 5.
        assertEquals(5, adapter.getFirstErrorPosition(listView));

        ((EditText) field.findViewById(R.id.edittext_screenlist)).setText("Lunch with a client");
        // Text typed into the bound EditText reaches the screen's form, keyed by the item's
        // content, with spaces encoded as '+'.
        assertEquals("Description=Lunch+with+a+client", new String(screen.getScreenAsForm().toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void aTappedRowRunsItsBehaviour() {
        List<ListItem> shown = new ArrayList<>();
        List<ScreenList> lists = screen.getClonedLists();
        // The behaviour only records which item it was given, so the test can check what the tap
        // passed on.
        IListItemOnClickBehavior showMessage = shown::add;
        // Only ShowMessage is mapped; the other arguments are left null.
        ResourceHelper.setListsBehaviors(lists, Collections.singletonMap(ListItemOnClickBehaviorType.ShowMessage, showMessage), null, null);
        adapter.bindLists(activity, lists);

        // ListView positions count the header view: 3 is the help row.
        listView.performItemClick(null, 3, 3);

        assertEquals(1, shown.size());
        // ListView position 3 minus the header is adapter position 2, and assertSame shows that
        // the bound item itself, not a copy, reaches the behaviour.
        assertSame(adapter.getItem(2), shown.get(0));
    }
}
