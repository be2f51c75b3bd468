/*
 * Sends every queued tag change in one post, then removes exactly the rows it sent. A change saved
 * in the meantime stays for the next run, and an empty queue sends nothing.
 */
package net.nortavan.logpush;

import java.io.IOException;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RequiredArgsConstructor
final class SendTagTask extends RetryableTask implements Runnable {
    private final Settings settings;
    private final String deviceToken;
    private final LPDbAdapter dbAdapter;

    @Override
    void execute() throws IOException, JSONException {
        Map<Long, JSONObject> tags = dbAdapter.loadTags();
        if (!tags.isEmpty()) {
            post(settings, "tags", new JSONObject().put("token", deviceToken).put("tags", new JSONArray(tags.values())));
            dbAdapter.removeTags(tags.keySet());
        }
    }

    @Override
    public void run() {
        // Run this way it tries once and drops any failure, and the rows stay queued for the next
        // run.
        tryExecute();
    }
}
