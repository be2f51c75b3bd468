/*
 * Walks through a session under Robolectric with LogPushTest's helpers. It starts the game, sets
 * and deletes tags across two minute-long waits, then delivers a push and opens its notification.
 * It prints what the game, the notification and the opened URL received.
 */
package net.belnelio.logpushlib;

import static net.nortavan.logpush.LogPushTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The README's start: plays the game's part. */
@RunWith(RobolectricTestRunner.class)
public class LogPushExample {
    @Test
    public void play() {
        ActivityController<UnityActivity> game = Robolectric.buildActivity(UnityActivity.class).setup();
        // By 3 s the first registration attempt has run, so a token can be printed.
        passTime(3);
        System.out.println("token: " + UnityActivity.GetToken());
        UnityActivity.SetTag("level", "12");
        UnityActivity.SetTag("tutorial", "done");
        UnityActivity.SetTagWithCurrentTime("last_login");
        // The date is given in epoch seconds, as with the test's since tag.
        UnityActivity.SetTagWithDate("first_purchase", 1767225600);
        passTime(60);
        UnityActivity.DeleteTag("tutorial");
        passTime(60);

        Notification notification = deliver(push("{\"push_token\":\"spring-sale\",\"message\":\"The spring sale starts now\","
                + "\"launch_url\":\"https://example.com/sale\",\"custom_field\":{\"coupon\":\"SPRING\"}}")).get(0);
        System.out.println("notification: " + shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        // Opening the notification is simulated by handing its saved intent to the running
        // activity as a new intent.
        game.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        passTime(1);
        System.out.println("Unity message: " + ShadowLog.getLogsForTag("Unity").get(0).msg);
        System.out.println("opened URL: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
