/*
 * Reports that a push was opened: one post to opens with the device token and the push's own
 * token.
 */
package net.nortavan.logpush;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.json.JSONException;
import org.json.JSONObject;

@RequiredArgsConstructor
final class SendOpenTask extends RetryableTask {
    private final Settings settings;
    private final String deviceToken;
    private final String pushToken;

    @Override
    void execute() throws IOException, JSONException {
        post(settings, "opens", new JSONObject().put("token", deviceToken).put("push_token", pushToken));
    }
}
