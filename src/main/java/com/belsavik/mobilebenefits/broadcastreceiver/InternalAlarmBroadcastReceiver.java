/*
 * Handles the internal timeout alarm broadcast. It writes a log entry, then passes the receiving
 * context and the app's timeout logout message string to BaseActivity.showMessageAndLogout.
 */
package com.belsavik.mobilebenefits.broadcastreceiver;

import android.content.Context;
import android.content.Intent;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.AppLogger;
import com.belsavik.mobilebenefits.rki.R;

import receiver.BaseBroadcastReceiver;

public class InternalAlarmBroadcastReceiver extends BaseBroadcastReceiver
{
    @Override
	public void onReceive(Context context, Intent receivedIntent)
	{
		// The timeout alarm has fired, log the user out
		AppLogger.log("Timeout", "Internal ALARM!");
        BaseActivity.showMessageAndLogout(context, context.getString(R.string.all_logoutmessage_timeout));
	}
}
