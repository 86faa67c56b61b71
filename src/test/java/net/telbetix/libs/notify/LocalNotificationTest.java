/*
 * Checks LocalNotification under Robolectric through the NotificationManager and AlarmManager
 * shadows and the default shared preferences. The preferences hold the scheduled ids as a JSON
 * array under com.norvaren.secondisland.alarms. A zero delay must post at once, and a positive
 * delay must set one exact RTC_WAKEUP alarm per id and store that id. Firing an alarm must reach
 * the receiver declared in the manifest, post the notification and drop its id. The tests also
 * cover the cancel and clear calls, channel creation, large icon lookup and stored data that is
 * not valid JSON.
 */
package net.telbetix.libs.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity and fresh
     * shadows, and alarms and ids never carry over between tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LocalNotification notify = new LocalNotification();
    private final ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

    private NotificationData data(int id, long delay) {
        NotificationData data = new NotificationData();
        data.id = id;
        data.delay = delay;
        data.title = "Title " + id;
        data.text = "Text";
        data.ticker = "Ticker";
        data.smallIcon = "ic_stat_ic_notification";
        data.largeIcon = "notify_icon";
        data.color = 0xff336699;
        data.isAutoCancel = true;
        data.channelData = channel("game", "Game");
        return data;
    }

    private static ChannelData channel(String id, String name) {
        ChannelData channel = new ChannelData();
        channel.ID = id;
        channel.Name = name;
        channel.Description = name + " news";
        channel.Importance = NotificationManager.IMPORTANCE_HIGH;
        channel.LockScreenVisibility = Notification.VISIBILITY_SECRET;
        channel.IsVibration = true;
        return channel;
    }

    private String stored() {
        // A null result means the key was never written, unlike "[]", which an emptied list leaves
        // behind.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("com.norvaren.secondisland.alarms", null);
    }

    @Test
    public void showsAtOnceWithoutStoringTheId() {
        notify.SetNotification(activity, data(7, 0));

        // The notification is read back by the id passed in the data, here 7.
        Notification shown = notifications.getNotification(7);
        assertEquals("Title 7", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", shown.tickerText);
        assertEquals(com.norvaren.secondisland.resources.R.drawable.ic_stat_ic_notification, shown.getSmallIcon().getResId());
        assertTrue(shown.getLargeIcon() != null);
        assertEquals(0xff336699, shown.color);
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("game", shown.getChannelId());
        // Tapping the notification must open the activity that posted it, here Robolectric's plain
        // Activity class.
        assertEquals(Activity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Immediate notifications never write the id list, so the key stays absent.
        assertNull(stored());
    }

    @Test
    public void createsAChannelOnceAndNoneWithoutData() {
        // Null channel data returns null and creates no channel.
        assertNull(notify.CreateNotificationChannel(activity, null));
        assertTrue(notifications.getNotificationChannels().isEmpty());

        assertEquals("game", notify.CreateNotificationChannel(activity, channel("game", "Game")));
        // This channel reuses the id "game" with another name and importance. The call still
        // returns the id, but the asserts below must still read back the first channel's name
        // "Game" and IMPORTANCE_HIGH.
        ChannelData other = channel("game", "Other");
        other.Importance = NotificationManager.IMPORTANCE_LOW;
        assertEquals("game", notify.CreateNotificationChannel(activity, other));

        NotificationChannel created = activity.getSystemService(NotificationManager.class).getNotificationChannel("game");
        assertEquals("Game", created.getName());
        assertEquals("Game news", created.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, created.getImportance());
        assertTrue(created.shouldVibrate());
        assertEquals(Notification.VISIBILITY_SECRET, created.getLockscreenVisibility());
    }

    @Test
    public void schedulesOneExactAlarmAnIdAndReplacesIt() {
        long before = System.currentTimeMillis();
        notify.SetNotification(activity, data(3, 5000));
        // Scheduling the same id twice must replace the 5000 ms alarm rather than add a second
        // one, and the id must be stored only once.
        notify.SetNotification(activity, data(3, 9000));
        long after = System.currentTimeMillis();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        // A window length of 0 marks the alarm as exact.
        assertEquals(0, scheduled.get(0).getWindowLengthMs());
        // The trigger time must be now plus 9000 ms. For example, with before at 1000 and after at
        // 1002, the trigger must lie between 10000 and 10002.
        assertTrue(scheduled.get(0).getTriggerAtMs() >= before + 9000 && scheduled.get(0).getTriggerAtMs() <= after + 9000);
        assertEquals("[3]", stored());
        // Scheduling posts nothing until the alarm fires.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void firedAlarmPostsThroughTheManifestAndForgetsTheId() {
        notify.SetNotification(activity, data(4, 5000));
        notify.SetNotification(activity, data(5, 8000));

        // The 5000 ms alarm for id 4 comes before the 8000 ms one for id 5. Firing it delivers its
        // broadcast, and the receiver runs once the main looper is idled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Title 4", notifications.getNotification(4).extras.getString(Notification.EXTRA_TITLE));
        // Only id 4 is dropped, and id 5 still waits.
        assertEquals("[5]", stored());
    }

    @Test
    public void cancelsOneScheduledAlarm() {
        notify.SetNotification(activity, data(1, 5000));
        notify.SetNotification(activity, data(2, 5000));
        notify.SetNotification(activity, data(3, 5000));

        notify.CancelScheduleNotification(activity, 2);

        // The remaining ids keep their order: [1,2,3] minus 2 gives [1,3].
        assertEquals("[1,3]", stored());
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Each alarm's pending intent uses the notification id as its request code, so no
        // remaining alarm may carry code 2.
        assertFalse(alarms.getScheduledAlarms().stream().anyMatch(alarm -> shadowOf(alarm.operation).getRequestCode() == 2));
    }

    @Test
    public void cancelsAllScheduledAlarms() {
        notify.SetNotification(activity, data(1, 5000));
        notify.SetNotification(activity, data(2, 5000));

        notify.CancelAllScheduleNotification(activity);

        // Cancelling everything leaves an empty array, not a missing key.
        assertEquals("[]", stored());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void clearsShownNotificationsAndKeepsAlarms() {
        notify.SetNotification(activity, data(1, 0));
        notify.SetNotification(activity, data(2, 5000));

        notify.ClearAllLocalNotifications(activity);

        assertTrue(notifications.getAllNotifications().isEmpty());
        // Only id 2's alarm remains, because clearing affects shown notifications and leaves
        // alarms in place.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void givesNoLargeIconForAnEmptyOrUnknownName() {
        NotificationData data = data(1, 0);
        data.largeIcon = "";
        // Create builds the notification without posting it. Both an empty name and an unknown
        // drawable name must give no large icon rather than an error.
        assertNull(notify.Create(activity, data).getLargeIcon());
        data.largeIcon = "no_such_icon";
        assertNull(notify.Create(activity, data).getLargeIcon());
    }

    @Test
    public void readsAStoredListThatIsNotJsonAsEmpty() {
        // commit() writes synchronously, so the bad value is in place before SetNotification reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("com.norvaren.secondisland.alarms", "not json").commit();

        notify.SetNotification(activity, data(6, 5000));

        // The unreadable value is treated as an empty list and overwritten with just the new id.
        assertEquals("[6]", stored());
    }

    @Test
    public void postsABroadcastWithoutIdUnderZero() {
        Notification notification = notify.Create(activity, data(9, 0));

        // The broadcast is sent straight to the LocalNotification receiver with only the
        // notification extra and no id extra.
        activity.sendBroadcast(new Intent(activity, LocalNotification.class).putExtra("notification", notification));
        shadowOf(Looper.getMainLooper()).idle();

        // With no id in the intent, the receiver posts under id 0, so the notification is read
        // back at 0.
        assertEquals("Title 9", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
