/*
 * Opens a URL in whatever activity handles ACTION_VIEW, and logs to the developer instead of
 * throwing when none does.
 */
package net.nortavan.logpush;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentUtil {
    private static final String TAG = IntentUtil.class.getSimpleName();

    static void tryOpenUrl(Context context, String url) {
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.user.e(TAG, "No activity can open " + url);
        }
    }
}
