package com.telvovan.mobile.sa;

public final class R {

    public static final class anim {
        public static final int slide_left_in = 2130968576;
        public static final int slide_left_out = 2130968577;
        public static final int slide_right_in = 2130968578;
        public static final int slide_right_out = 2130968579;
    }

    public static final class array {
        public static final int view_list = 2131296256;
    }

    public static final class attr {
        public static final int actionbarCompatItemHomeStyle = 2130771970;
        public static final int actionbarCompatItemStyle = 2130771969;
        public static final int actionbarCompatProgressIndicatorStyle = 2130771971;
        public static final int actionbarCompatTitleStyle = 2130771968;
        public static final int borderDrawable = 2130771973;
        public static final int maskDrawable = 2130771972;
    }

    public static final class color {
        public static final int actionbar_title_color = 2131165188;
        public static final int solid_blue = 2131165185;
        public static final int solid_green = 2131165186;
        public static final int solid_red = 2131165184;
        public static final int solid_yellow = 2131165187;
        public static final int standard_divider_color = 2131165189;
    }

    public static final class dimen {
        public static final int actionbar_compat_button_home_width = 2131361794;
        public static final int actionbar_compat_button_width = 2131361793;
        public static final int actionbar_compat_height = 2131361792;
    }

    public static final class drawable {
        public static final int actionbar_compat_item = 2130837504;
        public static final int actionbar_compat_item_focused = 2130837505;
        public static final int actionbar_compat_item_pressed = 2130837506;
        public static final int actionbar_shadow = 2130837507;
        public static final int background1 = 2130837508;
        public static final int background_noise = 2130837509;
        public static final int background_noise_tile = 2130837510;
        public static final int blue = 2130837526;
        public static final int blue_divider = 2130837511;
        public static final int device_access_network_wifi = 2130837512;
        public static final int green = 2130837527;
        public static final int holo_dark_spinner = 2130837513;
        public static final int ic_action_refresh = 2130837514;
        public static final int ic_action_search = 2130837515;
        public static final int ic_action_share = 2130837516;
        public static final int ic_home = 2130837517;
        public static final int ic_launcher = 2130837518;
        public static final int ic_menu_share = 2130837519;
        public static final int icon = 2130837520;
        public static final int red = 2130837525;
        public static final int screen_background_black = 2130837529;
        public static final int spinner_normal_holo_dark = 2130837521;
        public static final int spinner_selected_holo_dark = 2130837522;
        public static final int translucent_background = 2130837530;
        public static final int transparent_background = 2130837531;
        public static final int whats_on_button_default = 2130837523;
        public static final int whats_on_button_pressed = 2130837524;
        public static final int yellow = 2130837528;
    }

    public static final class id {
        public static final int actionbar_compat = 2131427328;
        public static final int actionbar_compat_item_refresh = 2131427331;
        public static final int actionbar_compat_item_refresh_progress = 2131427330;
        public static final int actionbar_compat_title = 2131427329;
        public static final int automaticGainControlToggleButton = 2131427405;
        public static final int bandwidthEditText = 2131427403;
        public static final int bandwidthTextView = 2131427402;
        public static final int bandwidthUnitSpinner = 2131427404;
        public static final int cancelConfigButton = 2131427388;
        public static final int cancelRecordButton = 2131427400;
        public static final int centerFrequencyEditText = 2131427351;
        public static final int centerFrequencyUnitSpinner = 2131427352;
        public static final int channelMeasurementBandSpinner = 2131427343;
        public static final int channelMeasurementChannelEditText = 2131427344;
        public static final int channelMeasurementTechSpinner = 2131427342;
        public static final int channelPowerTrackerView = 2131427345;
        public static final int config_table_view = 2131427340;
        public static final int dashboard = 2131427415;
        public static final int durationEditText = 2131427392;
        public static final int durationRadioButton = 2131427391;
        public static final int frontLnaEnableToggleButton = 2131427365;
        public static final int ivqHolderView = 2131427412;
        public static final int lowPassFilterTextView = 2131427361;
        public static final int lowpassFilterSpinner = 2131427362;
        public static final int mainTabHolder = 2131427347;
        public static final int mainView = 2131427346;
        public static final int matchstiq_config_view = 2131427349;
        public static final int matchstiq_rx_samples_view = 2131427389;
        public static final int menu_refresh = 2131427332;
        public static final int menu_search = 2131427413;
        public static final int menu_share = 2131427414;
        public static final int okConfigButton = 2131427387;
        public static final int powerHistoryView = 2131427338;
        public static final int powerMeasurementBottomDivider = 2131427339;
        public static final int powerMeterView = 2131427335;
        public static final int powerReadingTextView = 2131427334;
        public static final int powerTrackingMap = 2131427337;
        public static final int powerTrackingMapHolder = 2131427336;
        public static final int preselectFilterSpinner = 2131427359;
        public static final int preselectFilterTextView = 2131427358;
        public static final int radioGroup1 = 2131427390;
        public static final int realtabcontent = 2131427348;
        public static final int recordButton = 2131427399;
        public static final int refreshConfigButton = 2131427386;
        public static final int rxGainEditText = 2131427408;
        public static final int rxGainStepDownButton = 2131427407;
        public static final int rxGainStepUpButton = 2131427409;
        public static final int rxVga1GainEditText = 2131427374;
        public static final int rxVga1GainStepDownButton = 2131427373;
        public static final int rxVga1GainStepUpButton = 2131427375;
        public static final int rxVga2GainEditText = 2131427379;
        public static final int rxVga2GainStepDownButton = 2131427378;
        public static final int rxVga2GainStepUpButton = 2131427380;
        public static final int rxVga2GainTextView = 2131427377;
        public static final int rxVgaGainTextView = 2131427372;
        public static final int sampleCountRadioButton = 2131427394;
        public static final int sampleRateEditText = 2131427355;
        public static final int sampleRateUnitSpinner = 2131427356;
        public static final int samplesEditText = 2131427395;
        public static final int scrollView1 = 2131427350;
        public static final int secondLnaEditText = 2131427369;
        public static final int secondLnaStepDownButton = 2131427368;
        public static final int secondLnaStepUpButton = 2131427370;
        public static final int secondLnaTextView = 2131427367;
        public static final int sidekiq_config_view = 2131427401;
        public static final int stepAttenuationEditText = 2131427384;
        public static final int stepAttenuationStepDownButton = 2131427383;
        public static final int stepAttenuationStepUpButton = 2131427385;
        public static final int stepAttenuationTextView = 2131427382;
        public static final int tableRow1 = 2131427341;
        public static final int tableRow10 = 2131427393;
        public static final int tableRow11 = 2131427396;
        public static final int tableRow2 = 2131427353;
        public static final int tableRow3 = 2131427357;
        public static final int tableRow4 = 2131427360;
        public static final int tableRow5 = 2131427363;
        public static final int tableRow6 = 2131427366;
        public static final int tableRow7 = 2131427371;
        public static final int tableRow8 = 2131427376;
        public static final int tableRow9 = 2131427381;
        public static final int text = 2131427333;
        public static final int textView10 = 2131427397;
        public static final int textView2 = 2131427354;
        public static final int textView3 = 2131427364;
        public static final int textView4 = 2131427406;
        public static final int timeDomainHolderView = 2131427410;
        public static final int timeIvqCombinedDivider = 2131427411;
        public static final int totalRecordingsEditText = 2131427398;
    }

    public static final class integer {
        public static final int text_header_max_lines = 2131492864;
        public static final int track_abstract_max_lines = 2131492865;
    }

    public static final class layout {
        public static final int action_bar_tab_content = 2130903040;
        public static final int actionbar_compat = 2130903041;
        public static final int actionbar_indeterminate_progress = 2130903042;
        public static final int channel_power_tracker_layout = 2130903043;
        public static final int channel_power_tracking_view = 2130903044;
        public static final int fft_fragment_view = 2130903045;
        public static final int main = 2130903046;
        public static final int matchstiq_config_layout = 2130903047;
        public static final int matchstiq_rx_samples_view = 2130903048;
        public static final int power_tracking_fragment = 2130903049;
        public static final int sidekiq_config_layout = 2130903050;
        public static final int time_ivq_combined_view = 2130903051;
    }

    public static final class menu {
        public static final int main = 2131623936;
        public static final int options = 2131623937;
    }

    public static final class raw {
        public static final int fmc_test_data = 2131099648;
        public static final int gsm1 = 2131099649;
        public static final int tone1 = 2131099650;
    }

    public static final class string {
        public static final int app_name = 2131230721;
        public static final int center_frequency_label = 2131230739;
        public static final int dashboard = 2131230722;
        public static final int description_home = 2131230740;
        public static final int description_logo = 2131230742;
        public static final int description_refresh = 2131230741;
        public static final int hello = 2131230720;
        public static final int latitude = 2131230723;
        public static final int longitude = 2131230724;
        public static final int menu_refresh = 2131230743;
        public static final int menu_search = 2131230744;
        public static final int menu_share = 2131230745;
        public static final int offglobe = 2131230725;
        public static final int preferences_center_frequency_resolution = 2131230730;
        public static final int preferences_estimate_channel_power = 2131230737;
        public static final int preferences_ip_address = 2131230727;
        public static final int preferences_port = 2131230728;
        public static final int preferences_sample_rate_resolution = 2131230731;
        public static final int preferences_source_type = 2131230729;
        public static final int preferences_sweep_center = 2131230732;
        public static final int preferences_sweep_end = 2131230736;
        public static final int preferences_sweep_resolution = 2131230734;
        public static final int preferences_sweep_span = 2131230733;
        public static final int preferences_sweep_start = 2131230735;
        public static final int preferences_worldwind_enabled = 2131230738;
        public static final int spacer = 2131230726;
    }

    public static final class style {
        public static final int ActionBar = 2131558411;
        public static final int ActionBarCompat = 2131558404;
        public static final int ActionBarCompatHomeItem = 2131558410;
        public static final int ActionBarCompatItem = 2131558409;
        public static final int ActionBarCompatItemBase = 2131558405;
        public static final int ActionBarCompatProgressIndicator = 2131558406;
        public static final int ActionBarCompatTitle = 2131558408;
        public static final int ActionBarCompatTitleBase = 2131558407;
        public static final int ActionBarTitle = 2131558412;
        public static final int AppTheme = 2131558400;
        public static final int MooSpinnerItem = 2131558401;
        public static final int MooTextAppearanceSpinnerItem = 2131558402;
        public static final int Widget_Spinner = 2131558403;
    }

    public static final class styleable {
        public static final int[] AppTheme = {R.attr.actionbarCompatTitleStyle, R.attr.actionbarCompatItemStyle, R.attr.actionbarCompatItemHomeStyle, R.attr.actionbarCompatProgressIndicatorStyle};
        public static final int AppTheme_actionbarCompatItemHomeStyle = 2;
        public static final int AppTheme_actionbarCompatItemStyle = 1;
        public static final int AppTheme_actionbarCompatProgressIndicatorStyle = 3;
        public static final int AppTheme_actionbarCompatTitleStyle = 0;
        public static final int[] BezelImageView = {R.attr.maskDrawable, R.attr.borderDrawable};
        public static final int BezelImageView_borderDrawable = 1;
        public static final int BezelImageView_maskDrawable = 0;
    }

    public static final class xml {
        public static final int preferences = 2131034112;
    }
}
