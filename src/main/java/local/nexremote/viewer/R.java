package local.nexremote.viewer;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 0x7f040006;

        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class font {

        private font() {}

        public static int golos_text_medium = 0x7f050000;

        public static int golos_text_regular = 0x7f050001;

        public static int golos_text_semibold = 0x7f050002;

        public static int unbounded_semibold = 0x7f050003;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    public static final class style {

        private style() {}

        public static int Theme_NexRemote = 0x7f0b000a;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 0x7f0d0000;

        public static int network_security_config = 0x7f0d0001;
    }
}
