package com.example;

/**
 * Resource IDs of this application.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;

        public static int purple_200 = 2130837511;

        public static int purple_500 = 2130837512;

        public static int purple_700 = 2130837513;

        public static int teal_200 = 2130837514;

        public static int teal_700 = 2130837515;

        public static int white = 2130837518;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130968583;

        public static int ic_launcher_foreground = 2130968584;
    }

    public static final class font {
        private font() {}

        public static int jetbrains_mono = 2131034112;

        public static int space_grotesk = 2131034113;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;

        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;

        public static int create_archive = 2131361803;

        public static int edit_archive_add = 2131361807;

        public static int empty_folder_subtitle = 2131361808;

        public static int empty_folder_title = 2131361809;

        public static int extract_archive = 2131361810;

        public static int extract_choose_path = 2131361811;

        public static int extract_here = 2131361812;

        public static int extract_to_folder = 2131361813;

        public static int grant_access = 2131361814;

        public static int permission_banner_desc = 2131361876;

        public static int permission_banner_title = 2131361877;

        public static int search_hint = 2131361880;

        public static int test_archive = 2131361889;

        public static int view_archive = 2131361892;
    }

    public static final class style {
        private style() {}

        public static int Theme_MyApplication = 2131427338;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131558400;

        public static int data_extraction_rules = 2131558401;

        public static int file_paths = 2131558402;
    }
}
