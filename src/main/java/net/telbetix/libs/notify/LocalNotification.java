/*
 * Builds notifications from NotificationData and ChannelData, then posts them at once or through
 * an exact RTC wakeup alarm whose broadcast comes back to onReceive carrying the parcelled
 * Notification. Scheduled IDs are kept as a JSON integer array in default SharedPreferences under
 * the package name plus ".alarms", so cancel-all can reach every pending alarm. Scheduling adds an
 * ID, and delivery or single cancellation removes it. The same ID serves as both the notify ID and
 * the alarm's PendingIntent request code.
 */
package net.telbetix.libs.notify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LocalNotification extends BroadcastReceiver {

    /**
     * Read-modify-write of the stored list that returns without writing when the ID is already
     * present, so rescheduling one ID keeps a single entry.
     */
    private void AddScheduleNotificationID(Context context, int notificationID) {
        List<Integer> ids = GetScheduleNotificationIDs(context);

        if (ids.contains(notificationID)) return;

        ids.add(notificationID);

        SaveScheduleNotificationIDs(context, ids);
    }

    private void CancelScheduleNotificationWithoutRemoveID(Context context, int notificationID) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Uses the same request code and target component as ScheduleLocalNotification; extras are
        // not part of PendingIntent matching, so this identifies the stored alarm without the
        // notification payload.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, new Intent(context, LocalNotification.class), PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(pendingIntent);
    }

    @SuppressLint("ApplySharedPref")
    private void ClearScheduleNotificationIDs(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = pref.edit();

        // Writes an empty JSON array instead of removing the key; GetScheduleNotificationIDs
        // parses it as an empty list.
        edit.putString(context.getPackageName() + ".alarms", "[]");

        edit.apply();
    }

    @NonNull
    private List<Integer> GetScheduleNotificationIDs(Context context) {
        List<Integer> ids = new ArrayList<>();

        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            // A missing key defaults to "[]". Malformed JSON or a non-integer entry is caught, and
            // whatever IDs were parsed before the failure are returned, possibly none.
            JSONArray array = new JSONArray(pref.getString(context.getPackageName() + ".alarms", "[]"));

            for (int i = 0; i < array.length(); ++i) {
                ids.add(array.getInt(i));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return ids;
    }

    private void RemoveScheduleNotificationID(Context context, int notificationID) {
        List<Integer> ids = GetScheduleNotificationIDs(context);

        if (ids.contains(notificationID)) {
            // Boxing makes List.remove(Object) remove the value instead of an index; ID 3 removes
            // element 3, not position 3.
            ids.remove(Integer.valueOf(notificationID));
        }

        // Saves even when the ID was absent, rewriting the unchanged list.
        SaveScheduleNotificationIDs(context, ids);
    }

    @SuppressLint("ApplySharedPref")
    private void SaveScheduleNotificationIDs(Context context, List<Integer> ids) {
        // Serializes in list order, so [5, 12] is stored as "[5,12]".
        JSONArray array = new JSONArray();

        for (Integer id : ids){
            array.put(id);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = pref.edit();

        edit.putString(context.getPackageName() + ".alarms", array.toString());

        edit.apply();
    }

    public void CancelAllScheduleNotification(Activity activity) {
        List<Integer> ids = GetScheduleNotificationIDs(activity);

        // Cancels every stored alarm first, then clears the list in one write instead of removing
        // IDs one by one.
        for (Integer id : ids) {
            CancelScheduleNotificationWithoutRemoveID(activity, id);
        }

        ClearScheduleNotificationIDs(activity);
    }

    public void CancelScheduleNotification(Activity activity, int notificationID) {
        CancelScheduleNotificationWithoutRemoveID(activity, notificationID);

        RemoveScheduleNotificationID(activity, notificationID);
    }

    public void ClearAllLocalNotifications(Activity activity) {
        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes only notifications already shown; alarms scheduled through AlarmManager are
        // untouched and still fire.
        manager.cancelAll();
    }

    @SuppressLint("ObsoleteSdkInt")
    public Notification Create(Activity activity, NotificationData data) {
        Resources resources = activity.getResources();

        Bitmap largeIcon = null;

        // Resolves the large icon by resource name, first under drawable and then under mipmap
        // when the drawable decode gives null.
        if (data.largeIcon != null && !data.largeIcon.isEmpty()) {
            largeIcon = BitmapFactory.decodeResource(resources, resources.getIdentifier(data.largeIcon, "drawable", activity.getPackageName()));
            if (largeIcon == null) {
                largeIcon = BitmapFactory.decodeResource(resources, resources.getIdentifier(data.largeIcon, "mipmap", activity.getPackageName()));
            }
        }

        // Returns null when channelData is null or the device is below API 26.
        String channelID = CreateNotificationChannel(activity, data.channelData);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, channelID)
                .setSmallIcon(resources.getIdentifier(data.smallIcon, "drawable", activity.getPackageName()))
                .setLargeIcon(largeIcon)
                .setContentTitle(data.title)
                .setContentText(data.text)
                .setTicker(data.ticker)
                .setPriority(data.priority)
                .setColor(data.color)
                .setAutoCancel(data.isAutoCancel);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(data.badgeIconType);
        }

        // Tapping reopens the calling activity's class; because of request code 0 and
        // FLAG_UPDATE_CURRENT, notifications from the same activity share one PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()), PendingIntent.FLAG_UPDATE_CURRENT));

        return builder.build();
    }

    @SuppressLint("ObsoleteSdkInt")
    public String CreateNotificationChannel(Context context, ChannelData channelData) {
        if (channelData != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // An existing channel is reused as it is, so changed ChannelData for an existing ID
            // does not alter that channel's settings.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelData.ID);

            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelData.ID, channelData.Name, channelData.Importance);
                notificationChannel.setDescription(channelData.Description);
                notificationChannel.enableVibration(channelData.IsVibration);
                notificationChannel.setLockscreenVisibility(channelData.LockScreenVisibility);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            return channelData.ID;
        }

        return null;
    }

    public void LocalNotification(Context context, Notification notification, int notificationID) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting an ID that is already shown replaces that notification.
        manager.notify(notificationID, notification);
    }

    @SuppressLint("ObsoleteSdkInt")
    public void ScheduleLocalNotification(Context context, Notification notification, long delay, int notificationID) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, LocalNotification.class);

        // The built Notification travels as a Parcelable extra and is posted unchanged in
        // onReceive.
        intent.putExtra("notification", notification);
        intent.putExtra("notification_id", notificationID);

        // With the notification ID as request code and FLAG_CANCEL_CURRENT, scheduling the same ID
        // again cancels and replaces its earlier PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Exact timing is used from API 23 on. The trigger is wall-clock time, so a delay of 60000
        // fires one minute from now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        }

        AddScheduleNotificationID(context, notificationID);
    }

    public void SetNotification(Activity activity, NotificationData notificationData) {
        Notification notification = Create(activity, notificationData);

        // delay is in milliseconds; zero or a negative value posts at once.
        if (notificationData.delay > 0) {
            ScheduleLocalNotification(activity, notification, notificationData.delay, notificationData.id);
        } else {
            LocalNotification(activity, notification, notificationData.id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra("notification");
        // A missing ID extra defaults to 0.
        int notificationID = intent.getIntExtra("notification_id", 0);

        LocalNotification(context, notification, notificationID);

        // Drops the delivered ID so the stored list holds only pending alarms.
        RemoveScheduleNotificationID(context, notificationID);
    }
}
