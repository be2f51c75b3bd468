/*
 * Keeps the GCM token in private preferences together with an owner string built from app id,
 * sender id and environment. existsToken therefore rejects a token saved under other settings.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.content.SharedPreferences;

final class TokenStore {
    private final SharedPreferences preferences;

    TokenStore(Context context) {
        preferences = context.getSharedPreferences("net.nortavan.logpush.token", Context.MODE_PRIVATE);
    }

    private static String ownerOf(Settings settings) {
        // For example 1001/42/Production, with the enum name used as it stands.
        return settings.getApplicationId() + "/" + settings.getSenderId() + "/" + settings.getEnvironment();
    }

    void saveToken(Settings settings, String token) {
        preferences.edit().putString("token", token).putString("owner", ownerOf(settings)).apply();
    }

    String loadToken() {
        return preferences.getString("token", null);
    }

    boolean existsToken(Settings settings) {
        return loadToken() != null && ownerOf(settings).equals(preferences.getString("owner", null));
    }
}
