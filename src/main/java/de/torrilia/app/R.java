package de.torrilia.app;

/** Automatically generated class. Do not modify by hand. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background=0x7f04001b;
        public static int ic_launcher_foreground=0x7f04001c;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f080000;
        public static int ic_launcher_round=0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name=0x7f090001;

        private string() {}
    }

    public static final class xml {
        public static int file_paths=0x7f0c0000;

        private xml() {}
    }

    public static final class color {
        public static int torrilia_navy=0x7f020013;

        private color() {}
    }

    public static final class style {
        public static int Theme_TorriLia=0x7f0a0008;

        private style() {}
    }
}
