package com.tordedex.sjlm.game;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 2130771968;
        public static final int icon = 2130771969;
    }

    public static final class id {
        private id() {}

        public static final int imageView1 = 2130837504;
        public static final int lblTitle = 2130837505;
    }

    public static final class layout {
        private layout() {}

        public static final int loading = 2130903040;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2130968576;
        public static final int tvsdk_209dangbei_channel = 2130968577;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131034112;
        public static final int AppTheme = 2131034113;
    }
}
