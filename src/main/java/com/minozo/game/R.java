package com.minozo.game;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2130903040;
    }

    public static final class style {
        private style() {}
        public static int Theme_MinoZo = 2130968576;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130771969;
        public static int ic_launcher_art = 2130771968;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130837504;
    }
}
