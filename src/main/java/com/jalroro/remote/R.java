package com.jalroro.remote;

/**
 * Static references to the app's resource IDs.
 */
public final class R {
    private R() {}

    public static final class layout {
        public static int widget_loading = 0x7f0a0492;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int widget_description = 0x7f0c005a;

        private string() {}
    }

    public static final class xml {
        public static int jalroro_widget_info = 0x7f0f0000;

        private xml() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f060025;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_Jalroro = 0x7f0d002a;

        private style() {}
    }
}
