package kr.co.sysavan.resources;

/**
 * This is a final class with only static members, used as a namespace for the nested constants.
 */
public final class ResourceIds {
    /**
     * All members are compile-time constants, so each is copied into any class that reads it when
     * that class is compiled. Editing a value here has no effect on already-compiled callers until
     * they are rebuilt.
     */
    public static final class Strings {
        /**
         * This entry sits outside the consecutive run below and is listed first.
         */
        public final static int status_bar_notification_info_overflow = 2131493001;
        /**
         * From here the ssiap_ entries rise by one in name order, and the sspatcher_ entries
         * continue the same sequence without a gap.
         */
        public final static int ssiap_alert_title_info = 2131492963;
        public final static int ssiap_already_purchased = 2131492964;
        public final static int ssiap_btn_cancel = 2131492965;
        public final static int ssiap_btn_confirm = 2131492966;
        public final static int ssiap_btn_no = 2131492967;
        public final static int ssiap_btn_yes = 2131492968;
        public final static int ssiap_canceled_purchase = 2131492969;
        public final static int ssiap_check_bought_history = 2131492970;
        public final static int ssiap_complete_purchase = 2131492971;
        public final static int ssiap_confirm_purchase = 2131492972;
        public final static int ssiap_fail_etc = 2131492973;
        public final static int ssiap_fail_maintenance = 2131492974;
        public final static int ssiap_fail_network = 2131492975;
        public final static int ssiap_fail_restore = 2131492976;
        public final static int ssiap_popup_title_confirm = 2131492977;
        public final static int ssiap_processing_consume = 2131492978;
        public final static int ssiap_processing_purchase = 2131492979;
        public final static int ssiap_succ_restore = 2131492980;
        /**
         * The sspatcher_ run starts one past the last ssiap_ value and goes on through the end of
         * the class.
         */
        public final static int sspatcher_check_update = 2131492981;
        public final static int sspatcher_dlg_cancel = 2131492982;
        public final static int sspatcher_dlg_confirm = 2131492983;
        public final static int sspatcher_dlg_exit = 2131492984;
        public final static int sspatcher_dlg_retry = 2131492985;
        public final static int sspatcher_dlg_update = 2131492986;
        public final static int sspatcher_fatal_dlg_title = 2131492987;
        public final static int sspatcher_fatal_failed_to_connect_to_server = 2131492988;
        public final static int sspatcher_network_airplane = 2131492989;
        public final static int sspatcher_network_file_invalid = 2131492990;
        public final static int sspatcher_network_file_not_downloaded = 2131492991;
        public final static int sspatcher_network_not_available = 2131492992;
        public final static int sspatcher_network_timeout = 2131492993;
        public final static int sspatcher_notice_dlg_title = 2131492994;
        public final static int sspatcher_patcher_updating_now = 2131492995;
    }
}
