package net.lorvinia.app;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int inti_logo = 0x7f040008;
        public static int ic_notify = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040006;
        private drawable() {}
    }

    public static final class color {
        public static int inti_bg = 0x7f020004;
        private color() {}
    }

    public static final class style {
        public static int Theme_Inti = 0x7f0a000a;
        private style() {}
    }
}
