package se.quaterio.delaexplorer;

/**
 * Resource IDs for the app.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int icon = 2131230953;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131820572;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_DelaExplorer = 2131886667;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2132017152;
    }
}
