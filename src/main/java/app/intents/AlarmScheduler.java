package app.intents;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.belsavik.mobilebenefits.broadcastreceiver.ExternalAlarmBroadcastReceiver;
import com.belsavik.mobilebenefits.broadcastreceiver.InternalAlarmBroadcastReceiver;

/**
 * The session timeout alarms. The internal alarm runs while the app is in front and logs the user
 * out when it fires; the external one runs while the app is in the background and marks the
 * session as timed out for the next resume. Setting an alarm again restarts its countdown.
 */
public class AlarmScheduler {

    /** Whether a call starts (or restarts) the alarm or cancels it. */
    public enum TimerType {
        Set, Cancel
    }

    /** Which alarm: in the app (Internal) or in the background (External). */
    public enum TimerScope {
        Internal, External
    }

    /** Ten minutes without use end the session. */
    static final long TIMEOUT_MILLIS = 10 * 60 * 1000L;

    public static void schedule(Context context, TimerScope scope, TimerType type) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent for both types, so Cancel finds the alarm Set made.
        // IntentFactory.createAlarmReceiverIntent builds this intent once IntentFactory compiles.
        Intent intent = new Intent(context, scope == TimerScope.Internal
                ? InternalAlarmBroadcastReceiver.class : ExternalAlarmBroadcastReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(context, scope.ordinal(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (type == TimerType.Set) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + TIMEOUT_MILLIS, operation);
        } else {
            alarmManager.cancel(operation);
        }
    }
}
