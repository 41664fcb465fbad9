package com.zendaza.nativeapp;

public final class R {
    private R() {}

    public static final class drawable {
        public static int zendaza_icon = 2130968582;
        public static int zendaza_pro_foreground = 2130968583;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_zendaza = 2131230720;
        private mipmap() {}
    }

    public static final class color {
        public static int zendaza_pro_black = 2130837510;
        public static int zendaza_icon_paper = 2130837509;
        public static int zendaza_butter = 2130837508;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;
        private style() {}
    }
}
