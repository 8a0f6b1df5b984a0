package com.pelviria.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int pelviria_accent = 2131034878;
        public static int pelviria_accent_dark = 2131034879;
        public static int pelviria_bg = 2131034880;
        public static int pelviria_black = 2131034881;
        public static int pelviria_button_dark = 2131034882;
        public static int pelviria_danger = 2131034883;
        public static int pelviria_divider = 2131034884;
        public static int pelviria_panel = 2131034885;
        public static int pelviria_panel_dark = 2131034886;
        public static int pelviria_text_dim = 2131034887;
        public static int pelviria_text_muted = 2131034888;
        public static int pelviria_text_primary = 2131034889;
        public static int pelviria_text_subtle = 2131034890;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnDemo = 2131230819;
        public static int btnPermission = 2131230820;
        public static int btnTest = 2131230821;
        public static int etTestMessage = 2131230906;
        public static int listLog = 2131230966;
        public static int switchEnabled = 2131231159;
        public static int tvServiceStatus = 2131231209;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int angry = 2131689472;
        public static int applause = 2131689473;
        public static int cool = 2131689474;
        public static int emoji_sounds = 2131689475;
        public static int fire = 2131689476;
        public static int heart = 2131689477;
        public static int kiss = 2131689478;
        public static int laugh = 2131689479;
        public static int love = 2131689480;
        public static int party = 2131689481;
        public static int perfect = 2131689482;
        public static int pray = 2131689483;
        public static int sad = 2131689484;
        public static int skull = 2131689485;
        public static int sparkle = 2131689486;
        public static int strong = 2131689487;
        public static int thinking = 2131689488;
        public static int thumbsup = 2131689489;
        public static int wave = 2131689490;
        public static int wow = 2131689491;

        private raw() {
        }
    }

    public static final class string {
        public static int android_auto_media_subtitle = 2131755035;
        public static int android_auto_reading_message_title = 2131755036;
        public static int android_auto_service_label = 2131755037;
        public static int app_name = 2131755039;
        public static int cancel = 2131755054;
        public static int grant_permission = 2131755064;
        public static int permission_message = 2131755173;
        public static int permission_title = 2131755174;
        public static int playback_notification_text = 2131755175;
        public static int playback_notification_title = 2131755176;
        public static int service_label = 2131755181;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Pelviria = 2131821177;
        public static int Theme_Pelviria_ActionBar = 2131821178;
        public static int Theme_Pelviria_ActionBar_TitleText = 2131821179;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131951616;

        private xml() {
        }
    }
}
