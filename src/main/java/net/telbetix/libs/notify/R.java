package net.telbetix.libs.notify;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f0c001b;

        private string() {}
    }

    public static final class drawable {
        public static final int notify_icon = 0x7f0600c0;

        private drawable() {}
    }
}
