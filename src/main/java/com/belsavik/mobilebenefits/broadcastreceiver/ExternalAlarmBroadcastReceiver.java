package com.belsavik.mobilebenefits.broadcastreceiver;

import android.content.Context;
import android.content.Intent;

import com.belsavik.mobilebenefits.AppLogger;

import app.intents.AdvancedOptionsPrefs;
import receiver.BaseBroadcastReceiver;

/**
 * Receiver for the external timeout alarm, which runs while the app is in the background. It only
 * marks the session as timed out: the next resumed screen (BaseNonLoginActivity.onResume) then
 * logs the user out with the timeout message, rather than bringing the app forward now.
 */
public class ExternalAlarmBroadcastReceiver extends BaseBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        AppLogger.log("Timeout", "External ALARM!");
        AdvancedOptionsPrefs.getInstance(context).setTimeout(true);
    }
}
