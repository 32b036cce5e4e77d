package com.lordevel.tvquiz;

public final class R {
    public static final class string {
        public static final int accessibility_desc = 0x7f020000;
        public static final int accessibility_label = 0x7f020001;
        public static final int app_codename = 0x7f020002;
        public static final int app_name = 0x7f020003;
        public static final int guard_channel = 0x7f020004;
        public static final int guard_notification_text = 0x7f020005;
        public static final int guard_notification_title = 0x7f020006;
        public static final int update_channel = 0x7f020007;
    }

    public static final class drawable {
        public static final int donate_alipay = 0x7f010000;
        public static final int donate_wechat = 0x7f010001;
        public static final int ic_launcher = 0x7f010002;
        public static final int ic_stat_quiz = 0x7f010003;
        public static final int tv_banner = 0x7f010004;
    }

    public static final class xml {
        public static final int guard_accessibility = 0x7f030000;
        public static final int network_security_config = 0x7f030001;
    }
}
