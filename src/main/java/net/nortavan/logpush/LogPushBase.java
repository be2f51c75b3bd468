/*
 * Checks tag calls before handing them to the subclass. A null or empty key, or a null value, is
 * logged to the developer and the call returns this without reaching the subclass. Valid calls go
 * to the abstract setVerifiedTag or deleteVerifiedTag. setDeviceTags chains four setTag calls with
 * values read from the platform.
 */
package net.nortavan.logpush;

import android.os.Build;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

abstract class LogPushBase implements LogPush {
    private static final String TAG = LogPushBase.class.getSimpleName();

    private static boolean isRefused(String key, Object value) {
        if (key == null || key.isEmpty() || value == null) {
            Logger.user.e(TAG, "Tag refused, its key is empty or its value null: " + key);
            return true;
        }
        return false;
    }

    @Override
    public LogPush setTag(String key, String value) {
        return isRefused(key, value) ? this : setVerifiedTag(key, value);
    }

    @Override
    public LogPush setTag(String key, Date value) {
        return isRefused(key, value) ? this : setVerifiedTag(key, value);
    }

    @Override
    public LogPush setTagWithCurrentTime(String key) {
        return setTag(key, new Date());
    }

    @Override
    public LogPush deleteTag(String key) {
        // An empty string stands in the value's place, so only the key is checked, since a delete
        // has no value.
        return isRefused(key, "") ? this : deleteVerifiedTag(key);
    }

    @Override
    public LogPush setDeviceTags() {
        return setTag("Device", Build.MODEL)
                .setTag("OS", "Android " + Build.VERSION.RELEASE)
                .setTag("Language", Locale.getDefault().toString())
                .setTag("Time Zone", TimeZone.getDefault().getID());
    }

    protected abstract LogPush setVerifiedTag(String key, String value);

    protected abstract LogPush setVerifiedTag(String key, Date value);

    protected abstract LogPush deleteVerifiedTag(String key);
}
