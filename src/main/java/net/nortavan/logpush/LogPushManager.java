/*
 * Keeps one process-wide LogPush. Each initialize stops any previous instance and reads the server
 * endpoint from the app's manifest meta-data. It then builds Settings from the params, starts a
 * new instance and lets it handle the intent that launched the activity.
 */
package net.nortavan.logpush;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class LogPushManager {
    private static final String TAG = LogPushManager.class.getSimpleName();
    public static final String ENDPOINT_KEY = "net.nortavan.logpush.endpoint";
    private static LogPushWithSettings instance;

    /**
     * Synchronized so that two calls cannot both replace instance at once.
     */
    public static synchronized LogPush initialize(LogPushParams params) {
        if (instance != null) {
            instance.stop();
        }
        Activity activity = params.getActivity();
        Context context = activity.getApplicationContext();
        String endpoint = null;
        try {
            endpoint = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(ENDPOINT_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves endpoint null, and Settings is still built with it.
            Logger.lib.d(TAG, "Can't get ApplicationInfo", e);
        }
        Settings settings = new Settings(context, params.getApplicationId(), params.getSecretKey(),
                params.getSenderId(), params.getEnvironment(), endpoint);
        instance = new LogPushWithSettings(settings);
        instance.setCustomFieldHandler(params.getCustomFieldHandler());
        instance.start();
        // The activity's own intent is handled too, so a push that launched the app is processed,
        // as the tests with a launch intent show.
        instance.handleMessageInIntent(activity.getIntent());
        return instance;
    }
}
