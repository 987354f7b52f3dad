package com.obrezo.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int h5_background = 2131034167;
    }

    public static final class drawable {
        private drawable() {}

        public static int h5_logo = 2131165271;
        public static int h5_monochrome = 2131165272;
    }

    public static final class id {
        private id() {}

        public static int notification_cancel_test = 2131230832;
        public static int notification_connect = 2131230833;
        public static int notification_continue = 2131230834;
        public static int notification_enable = 2131230835;
        public static int notification_status = 2131230838;
        public static int notification_system_settings = 2131230839;
        public static int notification_test_later = 2131230840;
        public static int notification_test_now = 2131230841;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class raw {
        private raw() {}

        public static int h5_reminder_v1 = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623965;
        public static int asset_statements = 2131623966;
        public static int browser_needed = 2131623967;
        public static int launch_url = 2131623979;
        public static int notification_cancel_test = 2131623983;
        public static int notification_channel = 2131623984;
        public static int notification_channel_description = 2131623985;
        public static int notification_connect = 2131623986;
        public static int notification_connect_explanation = 2131623987;
        public static int notification_continue = 2131623988;
        public static int notification_enable = 2131623989;
        public static int notification_explanation = 2131623990;
        public static int notification_local_test_explanation = 2131623991;
        public static int notification_off = 2131623992;
        public static int notification_on = 2131623993;
        public static int notification_private = 2131623994;
        public static int notification_quiet = 2131623995;
        public static int notification_settings_unavailable = 2131623996;
        public static int notification_shortcut = 2131623997;
        public static int notification_sound_name = 2131623998;
        public static int notification_system_settings = 2131623999;
        public static int notification_target_package = 2131624000;
        public static int notification_test_body = 2131624001;
        public static int notification_test_cancelled = 2131624002;
        public static int notification_test_later = 2131624003;
        public static int notification_test_now = 2131624004;
        public static int notification_test_posted = 2131624005;
        public static int notification_test_scheduled = 2131624006;
        public static int notification_test_title = 2131624007;
        public static int notification_title = 2131624008;
        public static int open_h5 = 2131624009;
        public static int opening_h5 = 2131624010;
        public static int ready_h5 = 2131624016;
        public static int verification_needed = 2131624020;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 2131689477;
        public static int AppTheme = 2131689478;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131820544;
        public static int network_security_config = 2131820546;
        public static int shortcuts = 2131820547;
    }
}
