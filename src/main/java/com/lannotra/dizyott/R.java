package com.lannotra.dizyott;

public final class R {
    private R() {
        // Empty
    }

    /** Color identifiers. */
    public static final class color {
        private color() {
            // Empty
        }

        public static int black = 0x7f040002;
        public static int purple_200 = 0x7f040020;
        public static int purple_500 = 0x7f040021;
        public static int purple_700 = 0x7f040022;
        public static int teal_200 = 0x7f040024;
        public static int teal_700 = 0x7f040025;
        public static int white = 0x7f040028;
    }

    /** Drawable identifiers. */
    public static final class drawable {
        private drawable() {
            // Empty
        }

        public static int ic_launcher_background = 0x7f06006f;
        public static int ic_launcher_foreground = 0x7f060070;
    }

    /** Mipmap identifiers. */
    public static final class mipmap {
        private mipmap() {
            // Empty
        }

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    /** String identifiers. */
    public static final class string {
        private string() {
            // Empty
        }

        public static int admob_banner_id = 0x7f0d0000;
        public static int app_name = 0x7f0d0002;
    }

    /** Style identifiers. */
    public static final class style {
        private style() {
            // Empty
        }

        public static int Theme_Foodzone1 = 0x7f0e002e;
    }

    /** XML resource identifiers. */
    public static final class xml {
        private xml() {
            // Empty
        }

        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
    }
}
