package net.telbetix.libs.notify;

/** What the game fills, field by field, for LocalNotification.CreateNotificationChannel. */
public class ChannelData {
    public String ID;
    public String Name;
    public String Description;
    public int Importance;
    public int LockScreenVisibility;
    public boolean IsVibration;
}
