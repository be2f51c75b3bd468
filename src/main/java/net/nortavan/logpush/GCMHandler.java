/*
 * Builds and posts the app's push notification for a parsed LPMessage. showNotification picks the
 * small icon through a chain of fallbacks over manifest meta-data, named resources and the app
 * icon, takes the title from the application label and the text from the message, and adds an
 * optional accent color from meta-data. Tapping relaunches the app's launch activity with the push
 * extras copied in, so the message can be parsed again there. Every notification uses
 * NOTIFICATION_ID, so a new one replaces the previous one.
 */
package net.nortavan.logpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import lombok.NonNull;

final class GCMHandler {
    public static final int DEFAULT_ICON = android.R.drawable.sym_def_app_icon;
    /**
     * Search order for resource names: mipmap is tried before drawable.
     */
    public static final String[] ICON_DEF_TYPES = {"mipmap", "drawable"};
    public static final String ICON_KEY = "net.nortavan.logpush.icon";
    public static final String ALPHA_ONLY_ICON_KEY = ICON_KEY + ".alphaOnly";
    public static final String ACCENT_COLOR_KEY = "net.nortavan.logpush.accent.color";

    /**
     * Used both as the notification ID and the PendingIntent request code, so only one
     * notification is shown at a time.
     */
    public static final int NOTIFICATION_ID = 0;
    private static final String TAG = GCMHandler.class.getSimpleName();
    public static final String DEFAULT_ALPHA_ONLY_RESOURCE = "lp_ic_alpha_only";
    /**
     * Resources.getIdentifier returns 0 when nothing matches, so 0 serves as the "not found"
     * marker throughout.
     */
    public static final int NO_RESOURCE = 0;

    /**
     * Tries each resource type in order and returns the first non-zero ID; with name "ic_push"
     * missing from mipmap but present in drawable, the drawable ID is returned, and if neither
     * matches the result is NO_RESOURCE.
     */
    private static int findIdentifier(
            @NonNull Resources resources,
            @NonNull String name,
            @NonNull String[] defTypes,
            @NonNull String defPackage
    ) {
        if (resources == null) {
            throw new NullPointerException("resources");
        }
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (defTypes == null) {
            throw new NullPointerException("defTypes");
        }
        if (defPackage == null) {
            throw new NullPointerException("defPackage");
        }
        for (String defType : defTypes) {
            int resId = resources.getIdentifier(name, defType, defPackage);
            if (resId != NO_RESOURCE) {
                return resId;
            }
        }
        return NO_RESOURCE;
    }

    /**
     * A meta-data value may be an Integer resource ID, used directly, or a String resource name
     * looked up through findIdentifier; any other type, an absent key or null meta-data yields
     * NO_RESOURCE. Null meta-data returns before the other arguments are checked.
     */
    private static int getResourceIdFromMetaData(
            Bundle metaData,
            @NonNull String packageName,
            @NonNull Resources resources,
            @NonNull String[] defTypes,
            @NonNull String metaDataKey
    ) {
        if (metaData == null) {
            return NO_RESOURCE;
        }
        if (packageName == null) {
            throw new NullPointerException("packageName");
        }
        if (resources == null) {
            throw new NullPointerException("resources");
        }
        if (defTypes == null) {
            throw new NullPointerException("defTypes");
        }
        if (metaDataKey == null) {
            throw new NullPointerException("metaDataKey");
        }
        Object icon = metaData.get(metaDataKey);
        if (icon instanceof Integer) {
            return (Integer) icon;
        } else if (icon instanceof String) {
            return findIdentifier(resources, (String) icon, defTypes, packageName);
        } else {
            return NO_RESOURCE;
        }
    }

    void showNotification(@NonNull Context context, @NonNull Intent data, @NonNull LPMessage message) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (data == null) {
            throw new NullPointerException("intent");
        }
        if (message == null) {
            throw new NullPointerException("message");
        }

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure applicationInfo stays null, which leads to DEFAULT_ICON, an empty title
            // and no accent color below.
            Logger.lib.d(TAG, "Can't get ApplicationInfo", e);
        }

        int defaultIcon;
        if (applicationInfo != null) {
            Resources resources = context.getResources();
            // Icon order: the ICON_KEY meta-data entry, then the application's own icon, then the
            // platform default.
            int iconFromMeta = getResourceIdFromMetaData(applicationInfo.metaData, applicationInfo.packageName, resources, ICON_DEF_TYPES, ICON_KEY);
            if (iconFromMeta != NO_RESOURCE) {
                defaultIcon = iconFromMeta;
            } else if (applicationInfo.icon != NO_RESOURCE) {
                defaultIcon = applicationInfo.icon;
            } else {
                defaultIcon = DEFAULT_ICON;
            }

            boolean runtimeSupportsAlpha = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            boolean appSupportsAlpha = applicationInfo.targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP;
            // Both the device and the app's target SDK must be Lollipop or later before the icon
            // is swapped for an alpha-only one: first the ALPHA_ONLY_ICON_KEY entry, then a
            // resource named lp_ic_alpha_only, then the icon already chosen.
            if (runtimeSupportsAlpha && appSupportsAlpha) {
                int ico = getResourceIdFromMetaData(applicationInfo.metaData, applicationInfo.packageName, resources, ICON_DEF_TYPES, ALPHA_ONLY_ICON_KEY);
                if(ico == NO_RESOURCE){
                    ico = findIdentifier(resources, DEFAULT_ALPHA_ONLY_RESOURCE, ICON_DEF_TYPES, applicationInfo.packageName);
                    if(ico == NO_RESOURCE){
                        ico = defaultIcon;
                    }
                }
                defaultIcon = ico;
            }
        } else {
            defaultIcon = DEFAULT_ICON;
        }

        CharSequence title = getTitle(packageManager, applicationInfo);

        // The default notification sound is set explicitly, alongside DEFAULT_ALL.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // May be null when the app has no launch activity; the notification is then posted without
        // a tap action.
        PendingIntent intent = createPendingIntent(context, data);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(defaultIcon)
                .setContentTitle(title)
                .setContentText(message.getMessage())
                .setTicker(message.getMessage())
                .setAutoCancel(true)
                .setSound(soundUri)
        ;

        // Null when the key is absent or its value unusable, leaving the platform's default color.
        Integer accentColor = getAccentColor(applicationInfo);
        if (accentColor != null) {
            builder.setColor(accentColor);
        }

        if (intent != null) {
            builder.setContentIntent(intent);
        }

        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When getSystemService returns null, nothing is shown and only a warning is logged.
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            Logger.user.w(TAG, "Failed to get NotificationManager");
        }
    }

    /**
     * An Integer is used directly as the ARGB color; a String goes through Color.parseColor, for
     * example "#FF8800", and a malformed one yields null instead of throwing.
     */
    private Integer getAccentColor(ApplicationInfo applicationInfo) {
        if (applicationInfo == null || applicationInfo.metaData == null || !applicationInfo.metaData.containsKey(ACCENT_COLOR_KEY)) {
            return null;
        } else {
            Object value = applicationInfo.metaData.get(ACCENT_COLOR_KEY);

            if (value instanceof Integer) {
                return (Integer) value;
            } else if (value instanceof String) {
                try {
                    return Color.parseColor((String) value);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    private PendingIntent createPendingIntent(@NonNull Context context, Intent data) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        PackageManager packageManager = context.getPackageManager();

        // Returns null when the package declares no launcher or info activity.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());

        if (launchIntent == null) {
            Logger.user.e(TAG, "getLaunchIntentForPackage(" + context.getPackageName() + ") returns null. Please set a main activity for android.intent.category.INFO or android.intent.category.LAUNCHER in AndroidManifest.xml.");
            // Give up.
            return null;
        } else {
            // Copying the push extras lets the launched activity rebuild the message through
            // LPMessage.parse(intent).
            launchIntent.putExtras(data);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
            // tap always carries the latest message's data.
            return PendingIntent.getActivity(context, NOTIFICATION_ID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Falls back to an empty title when application info is missing or its label is null.
     */
    private CharSequence getTitle(@NonNull PackageManager packageManager, ApplicationInfo applicationInfo) {
        if (packageManager == null) {
            throw new NullPointerException("manager");
        }

        if (applicationInfo == null) {
            return "";
        }

        CharSequence name = packageManager.getApplicationLabel(applicationInfo);
        if (name == null) {
            return "";
        }

        return name;

    }
}
