/*
 * Wraps android.util.Log, prefixing each tag, so lib output appears as LogPush.Tag and user output
 * as LogPush:Tag.
 */
package net.nortavan.logpush;

import android.util.Log;

import lombok.RequiredArgsConstructor;

/** lib: the SDK's own diagnostics; user: what the app's developer must read. */
@RequiredArgsConstructor
final class Logger {
    static final Logger lib = new Logger("LogPush.");
    static final Logger user = new Logger("LogPush:");

    private final String prefix;

    void v(String tag, String msg) {
        Log.v(prefix + tag, msg);
    }

    void d(String tag, String msg) {
        Log.d(prefix + tag, msg);
    }

    void d(String tag, String msg, Throwable tr) {
        Log.d(prefix + tag, msg, tr);
    }

    void i(String tag, String msg, Throwable tr) {
        Log.i(prefix + tag, msg, tr);
    }

    void w(String tag, String msg) {
        Log.w(prefix + tag, msg);
    }

    void e(String tag, String msg) {
        Log.e(prefix + tag, msg);
    }

    void e(String tag, Throwable tr) {
        // The throwable's toString becomes the message, so the line names its class and message
        // ahead of the stack trace.
        Log.e(prefix + tag, tr.toString(), tr);
    }
}
