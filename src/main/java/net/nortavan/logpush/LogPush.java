/*
 * Public API. Each tag method returns a LogPush so that calls can be chained, as setDeviceTags
 * does.
 */
package net.nortavan.logpush;

import android.content.Intent;

import java.util.Date;

public interface LogPush {
    LogPush setTag(String key, String value);

    LogPush setTag(String key, Date value);

    LogPush setTagWithCurrentTime(String key);

    LogPush deleteTag(String key);

    LogPush setDeviceTags();

    LogPush flush();

    String getToken();

    void onNewIntent(Intent intent);
}
