/*
 * Reports whether the user allows notifications, posting that flag with the saved token to
 * features.
 */
package net.nortavan.logpush;

import android.support.v4.app.NotificationManagerCompat;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.json.JSONException;
import org.json.JSONObject;

@RequiredArgsConstructor
final class SendFeatureTask extends RetryableTask {
    private final Settings settings;

    @Override
    void execute() throws IOException, JSONException {
        TokenStore tokenStore = new TokenStore(settings.getContext());
        // A token saved under another app id, sender or environment counts as absent. The
        // IOException makes the task fail and be retried until GetTokenTask has saved one.
        if (!tokenStore.existsToken(settings)) {
            throw new IOException("No token yet");
        }
        boolean notification = NotificationManagerCompat.from(settings.getContext()).areNotificationsEnabled();
        post(settings, "features", new JSONObject().put("token", tokenStore.loadToken()).put("notification", notification));
    }
}
