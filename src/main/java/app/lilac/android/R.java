package app.lilac.android;

/**
 * Resource ids for the app module.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034140;
        public static int ic_launcher_foreground = 2131034141;
        private drawable() {}
    }

    public static final class xml {
        public static int network_security_config = 2131558400;
        private xml() {}
    }
}
