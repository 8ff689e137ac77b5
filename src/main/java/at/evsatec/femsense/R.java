package at.evsatec.femsense;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int calico = 2131034159;
        public static int iron = 2131034190;
        public static int lavender = 2131034191;
        public static int mineShaft = 2131034204;
        public static int mineShaftTransparent50 = 2131034205;
        public static int peach = 2131034209;
        public static int pink = 2131034210;
        public static int pinkTransparent30 = 2131034211;
        public static int pinkTransparent80 = 2131034212;
        public static int primary = 2131034213;
        public static int primaryDark = 2131034214;
        public static int rose = 2131034225;
        public static int starDust = 2131034230;
        public static int textDark = 2131034237;
        public static int textGrayGradientFirst = 2131034238;
        public static int textGrayGradientSecond = 2131034239;
        public static int textMedium = 2131034240;
        public static int violet = 2131034243;
        public static int white = 2131034244;
        public static int whiteGray = 2131034245;
        public static int whiteSmoke = 2131034246;
        public static int whiteTransparent32 = 2131034247;
        public static int whiteTransparent80 = 2131034248;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int textSizeBody = 2131099776;
        public static int textSizeBody2 = 2131099777;
        public static int textSizeButton = 2131099778;
        public static int textSizeCaption = 2131099779;
        public static int textSizeHeadline = 2131099780;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int layer_list_splash_background = 2131165301;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
        public static int com_crashlytics_android_build_id = 2131623973;
        public static int default_web_client_id = 2131623993;
        public static int firebase_database_url = 2131623998;
        public static int gcm_defaultSenderId = 2131623999;
        public static int google_api_key = 2131624000;
        public static int google_app_id = 2131624001;
        public static int google_crash_reporting_api_key = 2131624002;
        public static int google_storage_bucket = 2131624003;
        public static int project_id = 2131624007;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int network_security_config = 2131820548;
    }
}
