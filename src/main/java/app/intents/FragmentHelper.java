package app.intents;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * The host a credential request is made from: an activity, a fragment, or a plain context where
 * there is no screen (adapters, the settings loader). CredentialsHelper takes it with every request.
 */
public final class FragmentHelper {

    private FragmentHelper() {
    }

    public static FragmentHelper forActivity(Activity activity) {
        return new FragmentHelper();
    }

    public static FragmentHelper forFragment(Fragment fragment) {
        return new FragmentHelper();
    }

    public static FragmentHelper getInstance(Context context) {
        return new FragmentHelper();
    }
}
