package net.telbetix.libs.notify;

/** What the game fills, field by field, for LocalNotification.SetNotification. */
public class NotificationData {
    public int id;
    public long delay;
    public String title;
    public String text;
    public String ticker;
    public String smallIcon;
    public String largeIcon;
    public int priority;
    public int color;
    public int badgeIconType;
    public boolean isAutoCancel;
    public ChannelData channelData;
}
