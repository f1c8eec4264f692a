/*
 * Creates the notification channels, checks whether posting is allowed, clears notifications and
 * posts a private notice whose tap reopens MainActivity. show stores the message data as JSON
 * under EXTRA with action TAP, which PushController.tap reads back. Each notice is tagged with a
 * digest of its binding and id, so a repeat of the same notice replaces the earlier one.
 */
package com.melriza.ssr.mobile.push;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melriza.ssr.mobile.MainActivity;
import com.melriza.ssr.mobile.R;

import java.util.Map;

import org.json.JSONObject;

public final class PushNotifications {
    public static final String CHANNEL = "ssrg_personal_tasks_v1", FALLBACK = "ssrg_unverified_v1", TAP = "com.melriza.ssr.mobile.PERSONAL_NOTICE", EXTRA = "ssrg_signed_notice";
    private PushNotifications() {}
    public static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel main = new NotificationChannel(CHANNEL, context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH);
        main.setDescription(context.getString(R.string.push_channel_description));
        main.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(main);
        // The fallback channel is created with IMPORTANCE_NONE, so anything posted to it is not
        // shown.
        manager.createNotificationChannel(new NotificationChannel(FALLBACK, context.getString(R.string.push_unverified_channel), NotificationManager.IMPORTANCE_NONE));
    }
    /**
     * Needs four things: the runtime permission on API 33 and above, app notifications enabled,
     * CHANNEL existing, and CHANNEL not turned off by the user.
     */
    public static boolean permitted(Context context) { return (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) && NotificationManagerCompat.from(context).areNotificationsEnabled()
            && context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL) != null
            && context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE; }
    /**
     * Cancels every notification of the app, not only push notices.
     */
    public static void clear(Context context) { NotificationManagerCompat.from(context).cancelAll(); }
    public static boolean show(Context context, Map<String, String> data, PushPolicy.Envelope envelope) {
        if (!permitted(context)) return false;
        String key = PushPolicy.digest(envelope.binding + ":" + envelope.id);
        // The per-notice data URI keeps intents distinct, because intent equality ignores extras.
        // Without it, request code 0 would make all notices share one PendingIntent.
        Intent intent = new Intent(context, MainActivity.class).setAction(TAP).setData(Uri.parse("ssrg-orbit-notice://" + key))
                .putExtra(EXTRA, new JSONObject(data).toString()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE stops other apps from altering the intent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Public version shown on a locked screen with only the app name and generic body.
        Notification generic = new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.push_private_body)).build();
        Notification notification = new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(R.string.push_title)).setContentText(context.getString(R.string.push_private_body))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(generic).setCategory(NotificationCompat.CATEGORY_REMINDER).setPriority(NotificationCompat.PRIORITY_HIGH).setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(pending).build();
        // Permission is checked again right before posting, and a SecurityException from notify
        // also reports false.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        try { NotificationManagerCompat.from(context).notify("ssrg:" + key, 1, notification); return true; } catch (SecurityException ignored) { return false; }
    }
}
