package app.doorstate;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f010001;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        public static int ic_launcher_foreground = 0x7f020001;

        private mipmap() {}
    }
}
