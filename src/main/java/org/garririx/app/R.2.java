package org.garririx.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_app = 0x7f010000;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;
        public static int AppThemeDark = 0x7f030001;
        private style() {}
    }
}
