package sk.meldelor.qrpay_lib;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2131099681;
        public static final int white = 2131099971;

        private color() {}
    }

    public static final class drawable {
        public static final int check_48 = 2131230853;
        public static final int check_circle_gray = 2131230854;
        public static final int check_circle_green = 2131230855;
        public static final int close_48 = 2131230856;
        public static final int error_circle_gray = 2131230884;
        public static final int error_circle_red = 2131230885;
        public static final int logo_elio = 2131230969;
        public static final int printer = 2131231022;
        public static final int qr_code = 2131231024;
        public static final int zoubek_bottom = 2131231718;
        public static final int zoubek_top = 2131231719;
        public static final int zub_bottom = 2131231720;
        public static final int zub_top = 2131231721;

        private drawable() {}
    }

    public static final class id {
        public static final int btnCancel = 2131361980;
        public static final int btnOk = 2131361981;
        public static final int btnPrint = 2131361982;
        public static final int buttons_row = 2131362122;
        public static final int emailButton = 2131362323;
        public static final int icon_status = 2131362405;
        public static final int image_qr = 2131362446;
        public static final int imageviewQr = 2131362448;
        public static final int ivQr = 2131362482;
        public static final int keyboard_container = 2131362507;
        public static final int layout_timeout = 2131362532;
        public static final int printButton = 2131362751;
        public static final int progress_bar_loading = 2131362754;
        public static final int progressbar_timeout = 2131362758;
        public static final int progressbar_wait = 2131362759;
        public static final int qr_frame = 2131362762;
        public static final int qr_root = 2131362763;
        public static final int recycler_view_transactions = 2131362815;
        public static final int text = 2131362967;
        public static final int text_amount = 2131363014;
        public static final int text_datetime = 2131363015;
        public static final int toolbar = 2131363050;
        public static final int tvSubtitle = 2131363073;
        public static final int tvTitle = 2131363074;
        public static final int viewPager = 2131363135;

        private id() {}
    }

    public static final class layout {
        public static final int activity_presentation = 2131558439;
        public static final int activity_qr_display = 2131558440;
        public static final int activity_transaction_list = 2131558449;
        public static final int fragment_detail_dialog = 2131558494;
        public static final int item_transaction = 2131558495;
        public static final int item_transaction_detail_page = 2131558496;

        private layout() {}
    }

    public static final class raw {
        public static final int beep = 2131820544;
        public static final int beep2 = 2131820545;

        private raw() {}
    }

    public static final class string {
        public static final int Amount_mismatch = 2131886115;
        public static final int Auth_password = 2131886122;
        public static final int Authorization_data = 2131886125;
        public static final int Authorization_data_loaded = 2131886126;
        public static final int BLuetooth_printer = 2131886131;
        public static final int BT_is_OFF = 2131886133;
        public static final int BT_support_not_found = 2131886134;
        public static final int BussinesID = 2131886151;
        public static final int Cancel = 2131886173;
        public static final int Cashdesk = 2131886179;
        public static final int Certificate_exception = 2131886185;
        public static final int Company = 2131886204;
        public static final int Confirmation_required = 2131886207;
        public static final int Could_not_display_certificate_details = 2131886210;
        public static final int DEL = 2131886221;
        public static final int Device_disconnected = 2131886247;
        public static final int Do_not_use = 2131886256;
        public static final int Do_not_use_device = 2131886257;
        public static final int Email = 2131886273;
        public static final int Error = 2131886278;
        public static final int Error_occured_ = 2131886280;
        public static final int Error_on_prepare_email = 2131886282;
        public static final int Free_text = 2131886301;
        public static final int IBAN = 2131886310;
        public static final int IC_DPH = 2131886312;
        public static final int Identification_data = 2131886324;
        public static final int Identification_data_loaded = 2131886325;
        public static final int Invalid_A_I_data = 2131886332;
        public static final int Invalid_IBAN = 2131886333;
        public static final int Invalid_file = 2131886334;
        public static final int Invalid_input_parameters = 2131886335;
        public static final int Key_store_exception = 2131886348;
        public static final int License_for_confirmation = 2131886367;
        public static final int License_invalid = 2131886368;
        public static final int List_transactions = 2131886373;
        public static final int Missing_corporation = 2131886384;
        public static final int No_BT_device_found = 2131886402;
        public static final int No_such_algorithm_exception = 2131886405;
        public static final int Number = 2131886415;
        public static final int Ok = 2131886421;
        public static final int Payment_confirmed = 2131886452;
        public static final int Preparing_code_ = 2131886457;
        public static final int Print = 2131886464;
        public static final int Printer_test = 2131886485;
        public static final int Qr_receipt = 2131886492;
        public static final int Scan_qr_code = 2131886574;
        public static final int Select_XML_file_with_authentication_data_ = 2131886580;
        public static final int Select_XML_file_with_identification_data_ = 2131886581;
        public static final int Selected_file_does_not_contain_identification_data = 2131886589;
        public static final int Send_receipt_by_email = 2131886599;
        public static final int Settings = 2131886617;
        public static final int Shop = 2131886620;
        public static final int TaxID = 2131886655;
        public static final int Timeout = 2131886666;
        public static final int Validity = 2131886710;
        public static final int Version = 2131886713;
        public static final int Waiting_for_response_ = 2131886719;
        public static final int app_name = 2131886773;

        private string() {}
    }

    public static final class style {
        public static final int Base_Theme_QRPay = 2131951727;
        public static final int Theme_QRPay = 2131952260;

        private style() {}
    }
}
