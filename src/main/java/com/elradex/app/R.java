package com.elradex.app;

public final class R {
    private R() { }

    public static final class style {
        public static int ElradexTheme = 0x7f0e00ab;
        private style() { }
    }

    public static final class xml {
        public static int pdf_share_paths = 0x7f100001;
        public static int data_extraction_rules = 0x7f100000;
        private xml() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() { }
    }
}
