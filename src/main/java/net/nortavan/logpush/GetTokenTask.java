/*
 * Registers with GCM under the sender id and posts the token, with os and the lowercased
 * environment, to devices. The token is saved for these settings only after that post succeeds.
 */
package net.nortavan.logpush;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.json.JSONException;
import org.json.JSONObject;

@RequiredArgsConstructor
final class GetTokenTask extends RetryableTask {
    private final Settings settings;

    @Override
    void execute() throws IOException, JSONException {
        String token = GoogleCloudMessaging.getInstance(settings.getContext()).register(settings.getSenderId());
        // Locale.US keeps the lowercasing the same on every device, so Production gives
        // production.
        post(settings, "devices", new JSONObject().put("token", token).put("os", "android")
                .put("environment", settings.getEnvironment().name().toLowerCase(Locale.US)));
        new TokenStore(settings.getContext()).saveToken(settings, token);
    }
}
