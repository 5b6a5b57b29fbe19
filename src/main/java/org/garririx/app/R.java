package org.garririx.app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int ic_app = 0x7f020000;
        public static final int ic_rerecord = 0x7f020001;
        public static final int ic_session_trash = 0x7f020002;
        public static final int recording_placement = 0x7f020003;
    }
    public static final class bool {
        private bool() {}
        public static final int fixed_project_audio_format = 0x7f010000;
    }
    public static final class style {
        private style() {}
        public static final int AppTheme = 0x7f030000;
        public static final int AppThemeDark = 0x7f030001;
    }
}
