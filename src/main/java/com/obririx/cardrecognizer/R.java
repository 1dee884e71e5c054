package com.obririx.cardrecognizer;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130968598;

        public static int ic_launcher_foreground = 2130968599;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230722;

        public static int ic_launcher_round = 2131230725;

        private mipmap() {}
    }
}
