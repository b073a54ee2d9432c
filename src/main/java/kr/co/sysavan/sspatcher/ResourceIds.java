/*
 * Holds fixed integer resource identifiers for the patcher's boolean flags and user-facing
 * strings, grouped by resource type in nested classes. Since they are compile-time literals rather
 * than generated references, each value must still match the id of the same resource in the
 * packaged resource table, or lookups will resolve to the wrong resource.
 */
package kr.co.sysavan.sspatcher;

public final class ResourceIds {

    /**
     * Boolean resources that act as configuration switches.
     */
    public static final class BooleanIds {

        public static final int sspatcher_ssipdp_use_check_signature = 0x7f040004;
        public static final int sspatcher_ssudid_use_external_force = 0x7f040005;
        public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f040006;
    }

    /**
     * Network error messages and dialog labels and titles. Together the two groups cover
     * 0x7f0c0075 through 0x7f0c0083 with no gaps.
     */
    public static final class StringIds {

        public static final int sspatcher_network_airplane = 0x7f0c007d;
        public static final int sspatcher_network_file_invalid = 0x7f0c007e;
        public static final int sspatcher_network_file_not_downloaded = 0x7f0c007f;
        public static final int sspatcher_network_not_available = 0x7f0c0080;
        public static final int sspatcher_network_timeout = 0x7f0c0081;

        public static final int sspatcher_check_update = 0x7f0c0075;
        public static final int sspatcher_dlg_cancel = 0x7f0c0076;
        public static final int sspatcher_dlg_confirm = 0x7f0c0077;
        public static final int sspatcher_dlg_exit = 0x7f0c0078;
        public static final int sspatcher_dlg_retry = 0x7f0c0079;
        public static final int sspatcher_dlg_update = 0x7f0c007a;
        public static final int sspatcher_fatal_dlg_title = 0x7f0c007b;
        public static final int sspatcher_fatal_failed_to_connect_to_server = 0x7f0c007c;
        public static final int sspatcher_notice_dlg_title = 0x7f0c0082;
        public static final int sspatcher_patcher_updating_now = 0x7f0c0083;
    }
}
