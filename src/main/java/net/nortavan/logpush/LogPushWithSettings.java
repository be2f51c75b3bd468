/*
 * LogPush implementation that runs background work on one low-priority HandlerThread. start() must
 * precede tag calls, flush and message handling, since it creates the handler they post to. It
 * schedules flush every minute after a 3-second delay, plus a SendFeatureTask. Tag setters and
 * deletes queue retryable tasks that write to the local database. Flush either fetches a device
 * token when none is stored or sends the stored tags with it. A message arriving in an intent
 * reports an open event, passes its custom field to the registered handler and opens its launch
 * URL.
 */
package net.nortavan.logpush;

import android.content.Intent;
import android.os.HandlerThread;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class LogPushWithSettings extends LogPushBase {
    private static final String TAG = LogPushWithSettings.class.getSimpleName();

    public static final long FLUSH_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    public static final long FLUSH_INITIAL_DELAY = TimeUnit.SECONDS.toMillis(3);
    /**
     * 3 s plus 7 s gives 10 s, so the feature report follows the first flush attempt.
     */
    public static final long SEND_FEATURE_DELAY = FLUSH_INITIAL_DELAY + TimeUnit.SECONDS.toMillis(7);
    private RichHandler handler;
    private final LPDbAdapter dbAdapter;
    private final TokenStore tokenStore;
    private final Settings settings;
    private final HandlerThread handlerThread;
    private CustomFieldHandler customFieldHandler;

    public void setCustomFieldHandler(CustomFieldHandler customFieldHandler) {
        this.customFieldHandler = customFieldHandler;
    }

    LogPushWithSettings(Settings settings) {
        this.settings = settings;
        this.handlerThread = new HandlerThread("LogPush-Worker", Thread.MIN_PRIORITY);
        this.dbAdapter = new LPDbAdapter(settings.getContext());
        this.tokenStore = new TokenStore(settings.getContext());
    }

    void start() {
        handlerThread.start();
        // getLooper needs the thread started first, which is why start() runs on the line above.
        handler = new RichHandler(handlerThread.getLooper());
        handler.postPeriodically(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, FLUSH_INTERVAL, FLUSH_INITIAL_DELAY);
        handler.postRetryableTask(new SendFeatureTask(settings), SEND_FEATURE_DELAY);
    }

    void stop() {
        // quit() stops the looper and drops any tasks still queued.
        handlerThread.quit();
    }

    /**
     * The open event is sent only when both a stored device token and the message's push token
     * exist. The custom field and launch URL are handled in either case.
     */
    synchronized void handleMessage(LPMessage message) {
        String deviceToken = tokenStore.loadToken();
        String pushToken = message.getPushToken();
        if (deviceToken == null) {
            Logger.lib.w(TAG, "LPMessage comes before storing token: " + message);
        } else if (pushToken == null) {
            Logger.lib.w(TAG, "pushToken doesn't exist");
        } else {
            SendOpenTask sendOpenTask = new SendOpenTask(settings, deviceToken, pushToken);
            handler.postRetryableTask(sendOpenTask);
        }

        JSONObject customField = message.getCustomField();
        if (customFieldHandler != null && customField != null) {
            try {
                customFieldHandler.handleCustomField(customField);
            } catch (RuntimeException e) {
                // A RuntimeException from the registered handler is logged so that the launch URL
                // below still opens.
                Logger.user.e(TAG, e);
            }
        }

        String launchUrl = message.getLaunchUrl();
        if (launchUrl != null) {
            IntentUtil.tryOpenUrl(settings.getContext(), launchUrl);
        }
    }

    void handleMessageInIntent(Intent intent) {
        LPMessage message = LPMessage.parse(intent);
        if (message != null) {
            handleMessage(message);
        }
    }

    @Override
    protected LogPush setVerifiedTag(String key, String value) {
        SaveTagTask saveStringTagTask = new SaveTagTask(dbAdapter, key, value);
        handler.postRetryableTask(saveStringTagTask);
        return this;
    }

    @Override
    protected LogPush setVerifiedTag(String key, Date value) {
        SaveTagTask saveDateTagTask = new SaveTagTask(dbAdapter, key, value);
        handler.postRetryableTask(saveDateTagTask);
        return this;
    }

    @Override
    protected LogPush deleteVerifiedTag(String key) {
        SaveDeleteTagTask saveDeleteTagTask = new SaveDeleteTagTask(dbAdapter, key);
        handler.postRetryableTask(saveDeleteTagTask);
        return this;
    }

    @Override
    public LogPush flush() {
        // With no stored token a retryable GetTokenTask is queued. Otherwise the tags are sent
        // with a plain post, not as a retryable task.
        if (!tokenStore.existsToken(settings)) {
            Logger.lib.d(TAG, "No token found. Starting GetTokenTask instead.");
            GetTokenTask getTokenTask = new GetTokenTask(settings);
            handler.postRetryableTask(getTokenTask);
        } else {
            String deviceToken = tokenStore.loadToken();
            SendTagTask sendTagTask = new SendTagTask(settings, deviceToken, dbAdapter);
            handler.post(sendTagTask);
        }
        return this;
    }

    @Override
    public String getToken() {
        // Null until a token has been stored.
        return tokenStore.existsToken(settings) ? tokenStore.loadToken() : null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.lib.v(TAG, "onNewIntent() called");
        // Intents without a parsable payload are ignored, because parse returns null.
        handleMessageInIntent(intent);
    }
}
