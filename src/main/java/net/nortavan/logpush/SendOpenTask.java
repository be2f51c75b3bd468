package net.nortavan.logpush;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class SendOpenTask extends RetryableTask {
    private final Settings settings;
    private final String deviceToken;
    private final String pushToken;

    SendOpenTask(Settings settings, String deviceToken, String pushToken) {
        this.settings = settings;
        this.deviceToken = deviceToken;
        this.pushToken = pushToken;
    }

    @Override
    void execute() throws IOException, JSONException {
        post(settings, "opens", new JSONObject().put("token", deviceToken).put("push_token", pushToken));
    }
}
