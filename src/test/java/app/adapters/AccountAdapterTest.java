/*
 * Builds one row holder, binds an account item into it, then rebinds the same holder to the
 * no-accounts message. This checks that the message row clears what the account row set: the
 * second line and value are hidden and the tap listener is gone. A shared tap counter shows
 * whether the account's listener ran.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belsavik.mobilebenefits.rki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import app.intents.ColorManager;

/**
 * The accounts card's rows: an account shows its balance and second line and opens on a tap; the
 * no-accounts message is a plain row, also when it reuses a holder an account row had.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAdapterTest {

    @Test
    public void accountRowsOpenAndTheMessageRowIsPlain() {
        // Wraps the application in the app's theme, so the inflated row can resolve the theme
        // attributes its layout uses.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MobileBenefits));
        AtomicInteger taps = new AtomicInteger();
        AccountAdapter adapter = new AccountAdapter(new ColorManager());
        adapter.addItem(new AccountAdapter.AccountItem("Health Care FSA", "$1,250.00", "Available balance", v -> taps.incrementAndGet()));
        // The one-argument item is the message row: it has no value, second line or listener.
        adapter.addItem(new AccountAdapter.AccountItem("You have no accounts."));
        assertEquals(2, adapter.getItemCount());

        // Only one holder is created, for position 0, and it is reused for position 1, which is
        // the recycling case under test.
        AccountAdapter.AccountViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        View row = holder.itemView;
        assertEquals("Health Care FSA", text(row, R.id.textview_account_name));
        assertEquals("$1,250.00", text(row, R.id.textview_account_value));
        assertEquals("Available balance", text(row, R.id.textview_account_description));
        // performClick returns true only when a click listener ran, and the counter shows it was
        // the account's.
        assertTrue(row.performClick());
        assertEquals(1, taps.get());

        // the same holder, recycled for the message row
        adapter.onBindViewHolder(holder, 1);
        assertEquals("You have no accounts.", text(row, R.id.textview_account_name));
        assertEquals(View.GONE, row.findViewById(R.id.textview_account_value).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.textview_account_description).getVisibility());
        assertFalse(row.isClickable());
        row.performClick();
        // The count stays at 1, so the recycled row dropped the account's listener and is not just
        // marked unclickable.
        assertEquals(1, taps.get());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
