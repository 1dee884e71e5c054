package jp.obririx.YugiohOcgSupports;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int app_icon = 2131230720;
        public static int app_icon_round = 2131230721;
        public static int ic_launcher_background = 2131230723;
        public static int ic_launcher_foreground = 2131230724;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361797;

        private string() {
        }
    }

}
