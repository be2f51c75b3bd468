/*
 * Unity native activity that reads LogPush settings from the app's manifest meta-data in onCreate,
 * builds LogPushParams and keeps the resulting LogPush in a static field. Static bridge methods
 * called from Unity forward tag edits and token lookups to that instance; they do nothing, or
 * return null, until initialization succeeds. Custom fields from received pushes are relayed to
 * Unity as JSON text, and new intents are handed to the library so an opened notification is
 * processed. The debug meta-data flag turns on verbose logging and selects the Development
 * environment.
 */
package net.belnelio.logpushlib;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Date;
import java.util.Set;

import net.nortavan.logpush.CustomFieldHandler;
import net.nortavan.logpush.LPEnvironment;
import net.nortavan.logpush.LogPush;
import net.nortavan.logpush.LogPushManager;
import net.nortavan.logpush.LogPushParams;

import org.json.JSONObject;

public class UnityActivity extends UnityPlayerNativeActivity {
    /**
     * Shared by every static bridge method; stays null when onCreate returns early for missing
     * configuration, turning those methods into no-ops.
     */
    private static LogPush mLogPush = null;
    private static boolean debugMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("logpush", "exeption", e);
        }
        // An empty bundle stands in for absent meta-data, so the lookups below yield false or null
        // instead of failing.
        if (applicationInfo.metaData == null) applicationInfo.metaData = Bundle.EMPTY;

        debugMode = applicationInfo.metaData.getBoolean("net.belnelio.logpush.debug");

        String appIdValue = applicationInfo.metaData.getString("net.belnelio.logpush.appId");
        // Removes every "id:" occurrence, so a value of "id:12345" becomes "12345".
        String appId = appIdValue != null ? appIdValue.replace("id:", "") : null;
        String secretKey = applicationInfo.metaData.getString("net.belnelio.logpush.secretKey");
        String senderIdValue = applicationInfo.metaData.getString("senderId");
        String senderId = senderIdValue != null ? senderIdValue.replace("id:", "") : null;

        if (debugMode) Log.d("logpush", "[LOGPUSH] LogPush onCreate");

        // Without all three values the library is never initialized, so mLogPush stays null and
        // the bridge methods silently ignore calls.
        if (appId == null || secretKey == null || senderId == null) {
            Log.e("logpush", "[LOGPUSH] appId or secretKey or senderId are null");
            return;
        }

        if (debugMode) {
            Log.d("logpush", "[LOGPUSH] appId : " + appId);
            // The secret key is masked even in debug output.
            Log.d("logpush", "[LOGPUSH] secretKey : ****");
            Log.d("logpush", "[LOGPUSH] senderId : " + senderId);
        }

        // The debug flag also chooses the environment: Development when set, Production otherwise.
        LogPushParams params = LogPushParams.builder()
                .activity(this)
                .applicationId(appId)
                .secretKey(secretKey)
                .senderId(senderId)
                .environment(debugMode ? LPEnvironment.Development : LPEnvironment.Production)
                .customFieldHandler(new CustomFieldHandler() {
                    @Override
                    public void handleCustomField(@NonNull JSONObject customField) {
                        if (debugMode) Log.d("logpush", "[LOGPUSH] customField: " + customField);

                        // Delivers the JSON text to method ReceiveCustomField on the Unity object
                        // named LogPush; both must exist on the Unity side for the payload to
                        // arrive.
                        UnityPlayer.UnitySendMessage("LogPush", "ReceiveCustomField", customField.toString());
                    }
                })
                .build();

        // Tags are registered right after initialize, on the same instance the bridge methods use.
        mLogPush = LogPushManager.initialize(params);
        mLogPush.setDeviceTags();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(debugMode) {
            Log.d("logpush", "[LOGPUSH] We called onNewIntent");

            Bundle bundle = intent.getExtras();
            DebugShowBundle(bundle);
        }

        // Lets the library read a push payload carried in the intent's extras; skipped when
        // initialization did not happen.
        if (mLogPush != null) mLogPush.onNewIntent(intent);
    }

    public static void SetTag(String key, String value) {
        if(debugMode) Log.d("logpush", "[LOGPUSH] SetTag key : " + key + " value : " + value);

        if (mLogPush != null) mLogPush.setTag(key, value);
    }

    public static void SetTagWithCurrentTime(String key) {
        if(debugMode) Log.d("logpush", "[LOGPUSH] SetTagWithCurrentTime key : " + key);

        if (mLogPush != null) mLogPush.setTagWithCurrentTime(key);
    }

    public static void SetTagWithDate(String key, double secondsSince1970) {
        // The cast applies before the multiplication, so fractional seconds are dropped: 1.9
        // becomes 1, then 1000 ms.
        long msSince1970 = (long)secondsSince1970 * 1000;
        Date date = new Date(msSince1970);
        if(debugMode) Log.d("logpush", "[LOGPUSH] SetTagWithDate key : " + key + " date : " + date.toString());

        if (mLogPush != null) mLogPush.setTag(key, date);
    }

    public static void DeleteTag(String key) {
        if(debugMode) Log.d("logpush", "[LOGPUSH] DeleteTag key : " + key);

        if (mLogPush != null) mLogPush.deleteTag(key);
    }

    public static String GetToken() {
        // Null before initialization as well as whenever the library has no stored token.
        return mLogPush != null ? mLogPush.getToken() : null;
    }

    /**
     * Reached only in debug mode; dumps every extra as key and value for inspection.
     */
    private void DebugShowBundle(Bundle bundle) {
        if (bundle == null) {
            Log.d("logpush", "[LOGPUSH] Bundle is null");
        }
        else {
            Log.d("logpush", "[LOGPUSH] Bundle log");
            Set<String> keys = bundle.keySet();
            for(String key : keys) {
                Log.d("logpush", "> " + key + " = " + bundle.get(key));
            }
        }
    }
}
