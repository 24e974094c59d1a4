/*
 * Passes each alarm broadcast's extras to the NotificationHandler singleton, which shows the call
 * or its notification.
 */
package com.beltato.ringringstory.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHandler.getInstance().postNotification(intent.getExtras());
    }
}
