package com.dralato.sdk;

public final class R {
    public static final class string {
        public static final int mygoji_app_id = 2130903040;
        public static final int app_name = 2130903041;
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
    }

    public static final class attr {
    }
}
