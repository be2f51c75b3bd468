/*
 * Callback, set through the init parameters, that receives a JSON object that is never null.
 */
package net.nortavan.logpush;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public interface CustomFieldHandler {
    void handleCustomField(@NonNull JSONObject customField);
}
