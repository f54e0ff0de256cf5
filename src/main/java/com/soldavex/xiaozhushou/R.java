package com.soldavex.xiaozhushou;

/** 资源 ID 常量。 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050033;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_background = 0x7f070063;
        public static int splash_bg = 0x7f070064;
    }

    public static final class id {
        private id() {}
        public static int browserBtnBack = 0x7f080041;
        public static int browserBtnClose = 0x7f080042;
        public static int browserBtnReload = 0x7f080043;
        public static int browserBtnTranslate = 0x7f080044;
        public static int browserLoading = 0x7f080045;
        public static int browserTitle = 0x7f080046;
        public static int browserUrlText = 0x7f080047;
        public static int browserWebView = 0x7f080048;
        public static int loadingBar = 0x7f08006a;
        public static int webView = 0x7f0800b8;
    }

    public static final class layout {
        private layout() {}
        public static int activity_browser = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_splash = 0x7f0b001e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f100000;
    }
}
