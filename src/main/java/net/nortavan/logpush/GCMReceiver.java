/*
 * Parses each received broadcast into a message and, unless parsing gives null, passes it to a new
 * GCMHandler to show as a notification.
 */
package net.nortavan.logpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class GCMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LPMessage message = LPMessage.parse(intent);
        if (message != null) {
            new GCMHandler().showNotification(context, intent, message);
        }
    }
}
