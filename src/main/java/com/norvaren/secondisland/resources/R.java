package com.norvaren.secondisland.resources;

public final class R {
  private R() {}

  public static final class string {
    public static final int app_name = 0x7f0c001b;
    public static final int default_notification_channel_id = 0x7f0c004c;
    public static final int default_notification_channel_name = 0x7f0c004d;

    private string() {}
  }

  public static final class drawable {
    public static final int ic_stat_ic_notification = 0x7f0600b3;

    private drawable() {}
  }
}
