package com.qualerix.livetranslate.phone;

/**
 * Resource IDs for the phone app.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_trans_bg = 0x7f040006;
        public static int ic_trans_fg = 0x7f040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_trans = 0x7f090001;
        private mipmap() {}
    }

    public static final class font {
        public static int ibm_plex_sans_kr_medium = 0x7f050000;
        public static int ibm_plex_sans_kr_regular = 0x7f050001;
        public static int ibm_plex_sans_kr_semibold = 0x7f050002;
        private font() {}
    }

    public static final class xml {
        public static int transcript_export_paths = 0x7f0d0000;
        private xml() {}
    }
}
