/*
 * Robolectric tests that drive the library through the Unity activity against an in-process
 * LogPushServer, which is started for each test on a free port. startServer writes the server's
 * URL into the app's meta-data, where LogPushManager reads the endpoint. passTime moves the clock
 * and drains both the LogPush-Worker looper and the main looper, so periodic flushes and retry
 * delays happen in test time. Each test then checks what the server recorded for the device under
 * the game's current token.
 */
package net.nortavan.logpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import net.belnelio.logpushlib.UnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.*;
import org.robolectric.util.*;

import server.LogPushServer;

@RunWith(RobolectricTestRunner.class)
public class LogPushTest {
    /**
     * Push payload with every field the tests check: push token p1, a message, a launch URL and a
     * custom field.
     */
    static final String PUSH = "{\"push_token\":\"p1\",\"message\":\"Energy is full\","
            + "\"launch_url\":\"https://example.com/event\",\"custom_field\":{\"gift\":\"gem\"}}";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Mutable package info of the app under test. Tests change its meta-data before start to set
     * or remove configuration.
     */
    final ApplicationInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.alravik").applicationInfo;
    LogPushServer server;

    /** Moves the clock on a second at a time, as time would pass, and lets the LogPush worker catch up. */
    public static void passTime(int seconds) {
        // Delays are honoured to the second: each step runs everything due by then, so a task due
        // at 2.5 s runs in the third step.
        for (int i = 0; i < seconds; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only a live thread with the worker's name is drained, so a finished worker is
                // skipped.
                if (looper.getThread().getName().equals("LogPush-Worker") && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Intent push(String logpush) {
        // Shaped like a GCM delivery: the RECEIVE action, the app's package as category and the
        // payload under the logpush extra.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.alravik").putExtra("logpush", logpush);
    }

    public static List<Notification> deliver(Intent push) {
        // The broadcast is delivered on the main looper, which passTime drains.
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        passTime(1);
        // Returns every notification posted so far, not only this push's.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. Requests sent with other credentials get 401,
        // which the wrong-secret test relies on.
        server = new LogPushServer(0, "1001", "demo-secret");
        // Ends with a slash because the tasks append paths such as devices directly.
        app.metaData.putString(LogPushManager.ENDPOINT_KEY, "http://localhost:" + server.http.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.http.stop(0);
    }

    static ActivityController<UnityActivity> start() {
        return Robolectric.buildActivity(UnityActivity.class).setup();
    }

    LogPushServer.Device device() {
        // The server's record for the token the game now holds, which is null before registration.
        return server.devices.get(UnityActivity.GetToken());
    }

    @Test
    public void startRegistersTheTokenAndSendsTheDeviceTagsAndFeatures() {
        start();
        // Registration runs later on the worker, so right after start there is no token yet.
        assertNull(UnityActivity.GetToken());
        passTime(10);
        assertEquals("development", device().environment);
        assertEquals(true, device().notification);
        passTime(60);
        // The device tags arrive with a later flush within the extra 60 s, and the server's
        // TreeMap lists their keys in sorted order.
        assertEquals("[Device, Language, OS, Time Zone]", device().tags.keySet().toString());
    }

    @Test
    public void startWithoutAppIdLogsTheErrorAndStartsNothing() {
        // Removing the app id and clearing the activity's static field makes start initialize
        // again without it. The push that follows must then report nothing.
        app.metaData.remove("net.belnelio.logpush.appId");
        ReflectionHelpers.setStaticField(UnityActivity.class, "mLogPush", null);
        start().newIntent(push(PUSH));
        assertNull(UnityActivity.GetToken());
        passTime(10);
        assertEquals("[LOGPUSH] appId or secretKey or senderId are null", ShadowLog.getLogsForTag("logpush").get(1).msg);
        assertTrue(server.devices.isEmpty());
    }

    @Test
    public void tagsReachTheServerAtTheNextFlushAndLeaveTheQueue() throws Exception {
        start();
        passTime(3);
        UnityActivity.SetTag("level", "3");
        UnityActivity.SetTagWithCurrentTime("login");
        UnityActivity.SetTagWithDate("since", 1700000000.5);
        UnityActivity.DeleteTag("Device");
        // At 62 s nothing has been sent yet. The step to 63 s brings all queued changes at once,
        // with Device gone because its delete was queued after its set.
        passTime(59);
        assertTrue(device().tags.isEmpty());
        passTime(1);
        assertEquals("[Language, OS, Time Zone, level, login, since]", device().tags.keySet().toString());
        assertEquals("2023-11-14T22:13:20Z", device().tags.get("since"));
        // The queue is empty once the server has answered 200.
        assertTrue(new LPDbAdapter(context).loadTags().isEmpty());
    }

    @Test
    public void aTagWithoutKeyOrValueIsRefusedAndNotQueued() throws Exception {
        start();
        UnityActivity.SetTag("", "x");
        UnityActivity.SetTag(null, "x");
        UnityActivity.SetTag("key", null);
        UnityActivity.DeleteTag("");
        passTime(1);
        // Each refusal is logged once under the developer prefix. The four queued rows match the
        // four device tags, so no refused call added one.
        assertEquals(4, ShadowLog.getLogsForTag("LogPush:LogPushBase").size());
        assertEquals(4, new LPDbAdapter(context).loadTags().size());
    }

    @Test
    public void aWrongSecretKeyIsRetriedWithGrowingDelaysAndStoresNoToken() {
        // The server does not know this secret key, so every devices post answers 401.
        app.metaData.putString("net.belnelio.logpush.secretKey", "wrong-secret");
        start();
        passTime(20);
        // tries at 3 s, then 1, 2, 4 and 8 s later
        assertEquals(5, ShadowLog.getLogsForTag("LogPush.GetTokenTask").size());
        assertNull(UnityActivity.GetToken());
        assertTrue(server.devices.isEmpty());
    }

    @Test
    public void theQueueKeepsTheLatestChangeOfAKeyEvenWhileSending() throws Exception {
        LPDbAdapter dbAdapter = new LPDbAdapter(context);
        dbAdapter.saveTag("key", "string", "sent");
        Set<Long> sent = dbAdapter.loadTags().keySet();
        // Saving a delete between the load and the removal gives the key a new id, so removing the
        // loaded id leaves the delete queued.
        new SaveDeleteTagTask(dbAdapter, "key").tryExecute();
        dbAdapter.removeTags(sent);
        assertEquals("[{\"key\":\"key\",\"type\":\"delete\"}]", dbAdapter.loadTags().values().toString());
    }

    @Test
    public void featuresWaitForTheToken() {
        // Built directly, so the tasks run synchronously here, with no looper.
        Settings settings = new Settings(context, "1001", "demo-secret", "42", LPEnvironment.Production,
                app.metaData.getString(LogPushManager.ENDPOINT_KEY));
        // No token is stored yet, so the feature task fails before it posts anything.
        assertFalse(new SendFeatureTask(settings).tryExecute());
        assertTrue(new GetTokenTask(settings).tryExecute());
        assertTrue(new SendFeatureTask(settings).tryExecute());
        // Registration sent Production lowercased, and no tags or opens were sent.
        assertEquals("production tags={} opens=[] notification=true", server.devices.values().iterator().next().toString());
    }

    @Test
    public void aPushShowsANotificationThatLaunchesTheGame() {
        start();
        // shown even for an app that declares no meta-data
        app.metaData = null;
        // This push is the only notification so far.
        Notification notification = deliver(push(PUSH)).get(0);
        assertEquals("LogPush Game: Energy is full", shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        // The content intent targets the game activity and carries the whole payload, so opening
        // it reaches the activity as a new intent.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(PUSH, launch.getStringExtra("logpush"));
    }

    @Test
    public void openingAPushReportsItAndHandsOnItsFields() {
        ActivityController<UnityActivity> game = start();
        passTime(3);
        game.newIntent(push(PUSH));
        passTime(1);
        // The open is recorded with the push's token p1.
        assertEquals("[p1]", device().opens.toString());
        // The custom field reaches the game through UnitySendMessage, which the tests read under
        // the Unity log tag.
        assertEquals("LogPush.ReceiveCustomField({\"gift\":\"gem\"})", ShadowLog.getLogsForTag("Unity").get(0).msg);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/event", opened.getAction() + " " + opened.getDataString());
        // a game that wasn't running gets the push in its launch intent
        Robolectric.buildActivity(UnityActivity.class, push(PUSH)).setup();
        passTime(1);
        // opens keeps duplicates in order, so the second open adds a second p1.
        assertEquals("[p1, p1]", device().opens.toString());
    }

    @Test
    public void extrasWithoutAValidPushShowAndReportNothing() {
        ActivityController<UnityActivity> game = start();
        passTime(3);
        // Three bad intents: text that isn't JSON, a payload with no push_token, and an intent
        // with no logpush extra.
        for (Intent push : new Intent[]{push("{not json"), push("{\"message\":\"hi\"}"), push(PUSH).replaceExtras(new Bundle())}) {
            // None may post a notification when broadcast, nor report an open or pass a message
            // when opened.
            assertTrue(deliver(push).isEmpty());
            game.newIntent(push);
        }
        passTime(1);
        assertTrue(device().opens.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }
}
