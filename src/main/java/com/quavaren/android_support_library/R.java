package com.quavaren.android_support_library;

@SuppressWarnings("all")
public final class R {
    public static final class string {
        public static final int app_name = 0x7f050000;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f02005a;
    }
}
