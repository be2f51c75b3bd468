/*
 * Queues one tag change in the local store as a retryable task. Strings are stored as given and
 * dates as ISO 8601 text in UTC.
 */
package net.nortavan.logpush;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class SaveTagTask extends RetryableTask {
    private final LPDbAdapter dbAdapter;
    private final String key;
    private final String type;
    private final String value;

    SaveTagTask(LPDbAdapter dbAdapter, String key, String value) {
        this(dbAdapter, key, "string", value);
    }

    SaveTagTask(LPDbAdapter dbAdapter, String key, Date value) {
        this(dbAdapter, key, "date", toIso8601(value));
    }

    private static String toIso8601(Date date) {
        // Seconds only, with a literal Z, so 1700000000.5 s gives 2023-11-14T22:13:20Z and the
        // half second is dropped.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    @Override
    void execute() {
        dbAdapter.saveTag(key, type, value);
    }
}
