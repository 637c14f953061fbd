package accounts;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account data a session keeps on the device (the "accounts" preferences). A full session
 * reset at login clears it, so nothing of the previous user stays.
 */
public class AccountStore {

    private final SharedPreferences prefs;

    private AccountStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    public static AccountStore getInstance(Context context) {
        return new AccountStore(context);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
