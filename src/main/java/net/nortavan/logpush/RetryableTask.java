/*
 * Base of the background jobs. Subclasses work in execute, and tryExecute turns an IO, JSON or
 * SQLite failure into false so that a scheduler can retry it. post is the HTTP call shared by the
 * server tasks.
 */
package net.nortavan.logpush;

import android.database.SQLException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

abstract class RetryableTask {
    abstract void execute() throws IOException, JSONException;

    /** Does the work; false when it failed and is worth another try. */
    final boolean tryExecute() {
        try {
            execute();
            return true;
        } catch (IOException | JSONException | SQLException e) {
            Logger.lib.w(getClass().getSimpleName(), "failed: " + e);
            return false;
        }
    }

    /** POSTs a request to the LogPush server with the app's credentials. */
    static void post(Settings settings, String path, JSONObject body) throws IOException, JSONException {
        // The credentials are added to the caller's own body object, which is changed in place.
        body.put("application_id", settings.getApplicationId()).put("secret_key", settings.getSecretKey());
        HttpURLConnection connection = (HttpURLConnection) new URL(settings.getEndpoint() + path).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any status other than 200, even another 2xx, becomes an IOException, so tryExecute
            // reports the request as worth retrying.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + " answered " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }
}
