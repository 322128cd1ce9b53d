package com.calmerex.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int background = 2131230799;
        public static int banner = 2131230800;
        public static int launch_background = 2131230895;
        public static int splash = 2131230910;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131886274;
        public static int NormalTheme = 2131886275;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132017155;

        private xml() {
        }
    }
}
