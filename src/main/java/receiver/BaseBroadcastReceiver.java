package receiver;

import android.content.BroadcastReceiver;

/**
 * Base of the app's own receivers (the timeout alarms), each declared in the manifest and not
 * exported.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
}
