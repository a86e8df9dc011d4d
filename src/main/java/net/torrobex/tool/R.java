package net.torrobex.tool;

/**
 * 资源常量类。
 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_splash = 2131427356;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_logo = 2131165290;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class color {
        private color() {}
        public static int splash_bg = 2131034196;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int colorAccent = 2131034155;
    }

    public static final class style {
        private style() {}
        public static int SplashTheme = 2131624125;
        public static int AppTheme = 2131623941;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}
