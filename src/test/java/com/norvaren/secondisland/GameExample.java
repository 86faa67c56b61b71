/*
 * Drives the notification library the way the game calls it. It runs the signature check, builds
 * one channel, shows one notification at once and schedules another an hour away. It then fires
 * that alarm and drains the main looper so the broadcast posts the second notification. After each
 * step it prints the shown notifications and the stored id list.
 */
package com.norvaren.secondisland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvaza.qryib.PackageSignatureChecker;
import com.norvaren.secondisland.resources.R;

import net.telbetix.libs.notify.ChannelData;
import net.telbetix.libs.notify.LocalNotification;
import net.telbetix.libs.notify.NotificationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The game's stand-in: plays the part of the Unity player's activity, which is not here, under Robolectric.
 * Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Any task the checker posts is seconds ahead, and idle() below runs only tasks already
        // due, so play() runs to its end.
        PackageSignatureChecker.checkSignature(activity);

        ChannelData channel = new ChannelData();
        // The channel id and name come from the game's resource strings, and the other fields are
        // set directly.
        channel.ID = activity.getString(R.string.default_notification_channel_id);
        channel.Name = activity.getString(R.string.default_notification_channel_name);
        channel.Description = "Harvests and visitors";
        channel.Importance = NotificationManager.IMPORTANCE_DEFAULT;
        channel.LockScreenVisibility = Notification.VISIBILITY_PUBLIC;
        channel.IsVibration = true;

        LocalNotification notify = new LocalNotification();
        // A delay of 0 posts the notification at once and leaves the stored id list untouched, as
        // LocalNotificationTest checks.
        notify.SetNotification(activity, notification(1, 0, "Welcome back", channel));
        print(activity, "shown at once");
        // 60 * 60 * 1000 = 3,600,000 ms, one hour, so this notification is not shown yet. Instead
        // it becomes an exact alarm and its id 2 is stored.
        notify.SetNotification(activity, notification(2, 60 * 60 * 1000, "Your harvest is ready", channel));
        print(activity, "scheduled in an hour");

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Only the hour-long alarm is pending, so peeking gets it. Firing the alarm sends its
        // broadcast, and the receiver runs only when the main looper is idled on the next line.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        print(activity, "after the alarm fired");
    }

    private static NotificationData notification(int id, long delay, String title, ChannelData channel) {
        NotificationData data = new NotificationData();
        data.id = id;
        data.delay = delay;
        data.title = title;
        data.text = "Come back to the island";
        data.ticker = title;
        // Icons are given by drawable resource name and looked up at build time; an empty or
        // unknown large icon name gives no large icon.
        data.smallIcon = "ic_stat_ic_notification";
        data.largeIcon = "notify_icon";
        // ARGB colour with full alpha in the top byte.
        data.color = 0xff1e6fd9;
        data.isAutoCancel = true;
        data.channelData = channel;
        return data;
    }

    private static void print(Activity activity, String when) {
        System.out.println(when + ":");
        for (android.service.notification.StatusBarNotification shown : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("  shows " + shown.getId() + ": " + shown.getNotification().extras.getString(Notification.EXTRA_TITLE));
        }
        // Reads the key the library stores ids under: the package name plus ".alarms". "[]" is
        // printed when no list has been stored yet.
        System.out.println("  stored ids: " + PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getPackageName() + ".alarms", "[]"));
    }
}
