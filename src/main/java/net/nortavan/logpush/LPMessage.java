/*
 * Immutable push message; Lombok's @Value supplies the constructor, getters, equals and toString.
 * Parsing reads the "logpush" extra as a JSON string and takes its push_token, message, launch_url
 * and custom_field entries. Any missing bundle, missing extra, invalid JSON or absent push_token
 * makes parse return null instead of throwing, while each other field simply becomes null when
 * absent.
 */
package net.nortavan.logpush;

import android.content.Intent;
import android.os.Bundle;

import lombok.Value;

import org.json.JSONException;
import org.json.JSONObject;

@Value
final class LPMessage {

    private static final String TAG = LPMessage.class.getSimpleName();

    private final String message;
    private final String pushToken;
    private final String launchUrl;
    private final JSONObject customField;

    static LPMessage parse(Bundle bundle) {
        if (bundle == null) {
            Logger.lib.v(TAG, "parse() bundle is null");
            return null;
        }
        String logpush = bundle.getString("logpush");
        if (logpush == null) {
            Logger.lib.v(TAG, "parse() logpush is null");
            return null;
        }

        try {
            JSONObject logpushJSON = new JSONObject(logpush);
            String pushToken = getString(logpushJSON, "push_token", null);
            String message = getString(logpushJSON, "message", null);
            String launchURL = getString(logpushJSON, "launch_url", null);
            JSONObject customField = null;
            try {
                // custom_field must be a JSON object; a missing or non-object value leaves it null
                // without rejecting the message.
                customField = logpushJSON.getJSONObject("custom_field");
            } catch (JSONException e) {
                Logger.lib.v(TAG, "Failed to parse custom_field: " + logpushJSON.toString());
            }
            // push_token is required: a payload with a message and a custom_field but no token is
            // discarded.
            if (pushToken == null) {
                return null;
            }
            LPMessage ret = new LPMessage(message, pushToken, launchURL, customField);
            Logger.lib.v(TAG, "parsed: " + ret);
            return ret;
        } catch (JSONException e) {
            Logger.lib.i(TAG, "logpush key has an invalid JSON: " + logpush, e);
            e.printStackTrace();
        }
        return null;
    }

    static LPMessage parse(Intent intent) {
        if (intent == null) {
            Logger.lib.v(TAG, "parse() intent is null");
            return null;
        } else {
            return parse(intent.getExtras());
        }
    }

    /**
     * Returns defaultValue instead of throwing when JSONObject.getString fails, for example on a
     * missing key.
     */
    private static String getString(JSONObject logpushJSON, String key, String defaultValue) {
        String ret;
        try {
            ret = logpushJSON.getString(key);
        } catch (JSONException e) {
            Logger.lib.d(TAG, "Failed to get " + key + ": " + logpushJSON);
            ret = defaultValue;
        }
        return ret;
    }
}
