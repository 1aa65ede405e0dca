package com.qualadex.android;

// Generated resource-identifier class: nested groups for anim, animator, attr and color,
// each with its constant IDs and a private constructor.
public final class R {
    private R() {}

    public static final class anim {
        public static int slide_in_bottom                          = 0x7f01002c;
        public static int view_animate_alpha_in                    = 0x7f01002f;
        public static int view_animate_translate_alpha_in          = 0x7f010030;
        public static int view_animate_translate_alpha_out         = 0x7f010031;

        private anim() {}
    }

    public static final class animator {
        public static int card_flip_left_in                        = 0x7f020000;
        public static int card_flip_left_out                       = 0x7f020001;
        public static int card_flip_right_in                       = 0x7f020002;
        public static int card_flip_right_out                      = 0x7f020003;

        private animator() {}
    }

    public static final class attr {
        public static int background                               = 0x7f040055;
        public static int background_fill_color                    = 0x7f040060;
        public static int background_ring_color                    = 0x7f040061;
        public static int disabled_background_ring_color           = 0x7f0401ab;
        public static int font_size_interpolator                   = 0x7f040245;
        public static int foreground_ring_color                    = 0x7f040249;
        public static int height_limited                           = 0x7f040254;
        public static int highlightAttributeId                     = 0x7f040260;
        public static int icon                                     = 0x7f04026a;
        public static int lower_limit                              = 0x7f040324;
        public static int show_progress_numbers                    = 0x7f040457;
        public static int state_correct                            = 0x7f040489;
        public static int stroke                                   = 0x7f040493;
        public static int textColor                                = 0x7f0404fe;
        public static int textSize                                 = 0x7f040510;
        public static int thumb                                    = 0x7f040518;
        public static int title                                    = 0x7f040532;
        public static int upper_limit                              = 0x7f040569;

        private attr() {}
    }

    public static final class color {
        public static int accent_12                                = 0x7f060019;
        public static int accent_13                                = 0x7f06001a;
        public static int accent_14                                = 0x7f06001b;
        public static int accent_15                                = 0x7f06001c;
        public static int accent_eight                             = 0x7f06001d;
        public static int accent_eleven                            = 0x7f06001e;
        public static int accent_eleven_darkened                   = 0x7f06001f;
        public static int accent_five                              = 0x7f060020;
        public static int accent_five_10_transparent               = 0x7f060021;
        public static int accent_five_60_transparent               = 0x7f060022;
        public static int accent_four                              = 0x7f060023;
        public static int accent_four_10_transparent              = 0x7f060024;
        public static int accent_four_60_transparent               = 0x7f060025;
        public static int accent_nine                              = 0x7f060028;
        public static int accent_one                               = 0x7f060029;
        public static int accent_one_10_transparent               = 0x7f06002a;
        public static int accent_one_20_transparent               = 0x7f06002b;
        public static int accent_one_60_transparent               = 0x7f06002c;
        public static int accent_seven                             = 0x7f06002d;
        public static int accent_six                               = 0x7f06002e;
        public static int accent_ten                               = 0x7f06002f;
        public static int accent_three                             = 0x7f060030;
        public static int accent_three_10_transparent             = 0x7f060031;
        public static int accent_three_60_transparent             = 0x7f060032;
        public static int accent_two                               = 0x7f060033;
        public static int accent_two_10_transparent               = 0x7f060034;
        public static int accent_two_60_transparent               = 0x7f060035;
        public static int background_default                       = 0x7f060038;
        public static int background_disabled_default             = 0x7f060039;
        public static int background_header_default               = 0x7f06003c;
        public static int bg_today_widget_progress_card          = 0x7f06003f;
        public static int black                                    = 0x7f060040;
        public static int black_10_transparent                    = 0x7f060041;
        public static int black_30_transparent                    = 0x7f060042;
        public static int black_60_transparent                    = 0x7f060043;
        public static int black_90_transparent                    = 0x7f060044;
        public static int bottom_navigation_selector             = 0x7f060045;
        public static int bowtie_column_one                       = 0x7f060046;
        public static int bowtie_column_one_accent               = 0x7f060047;
        public static int bowtie_column_one_accent_30           = 0x7f060048;
        public static int bowtie_column_three                    = 0x7f060049;
        public static int bowtie_column_three_accent            = 0x7f06004a;
        public static int bowtie_column_three_accent_30        = 0x7f06004b;
        public static int bowtie_column_two                      = 0x7f06004c;
        public static int bowtie_column_two_accent              = 0x7f06004d;
        public static int bowtie_column_two_accent_30          = 0x7f06004e;
        public static int bth_progress_filter_text               = 0x7f060059;
        public static int btn_black                               = 0x7f06005a;
        public static int btn_floater_two_bg                     = 0x7f06005b;
        public static int btn_floater_two_outline                = 0x7f06005c;
        public static int btn_floater_two_text                    = 0x7f06005d;
        public static int btn_mastery_blue                        = 0x7f06005e;
        public static int btn_mastery_toggle                      = 0x7f06005f;
        public static int btn_positive_color                      = 0x7f060060;
        public static int button_text_primary_state_list         = 0x7f060063;
        public static int check_status_tint                       = 0x7f060068;
        public static int custom_quiz_review_text                 = 0x7f060081;
        public static int deck_cards_fill                         = 0x7f060082;
        public static int deck_cards_outline                      = 0x7f060083;
        public static int facebook                                 = 0x7f0600b8;
        public static int filter_btn_foreground_bookmark         = 0x7f0600b9;
        public static int filter_btn_foreground_dont_know        = 0x7f0600ba;
        public static int filter_btn_foreground_know             = 0x7f0600bb;
        public static int filter_btn_foreground_somewhat_know    = 0x7f0600bc;
        public static int filter_btn_foreground_unanswered       = 0x7f0600bd;
        public static int filter_btn_text                         = 0x7f0600be;
        public static int floater_one                             = 0x7f0600bf;
        public static int floater_one_10_transparent              = 0x7f0600c0;
        public static int floater_one_60_transparent              = 0x7f0600c1;
        public static int floater_text_one                         = 0x7f0600c2;
        public static int floater_text_two                         = 0x7f0600c3;
        public static int floater_text_two_darkened               = 0x7f0600c4;
        public static int floater_three                            = 0x7f0600c5;
        public static int floater_two                              = 0x7f0600c6;
        public static int mastery_blue_200                        = 0x7f06027b;
        public static int mastery_blue_50                         = 0x7f06027c;
        public static int mastery_blue_500                        = 0x7f06027d;
        public static int mastery_blue_700                        = 0x7f06027e;
        public static int mastery_blue_85_transparent             = 0x7f06027f;
        public static int mastery_blue_grey_100                   = 0x7f060280;
        public static int mastery_blue_grey_200                   = 0x7f060281;
        public static int mastery_blue_grey_300                   = 0x7f060282;
        public static int mastery_blue_grey_400                   = 0x7f060283;
        public static int mastery_blue_grey_50                    = 0x7f060284;
        public static int mastery_blue_grey_500                   = 0x7f060285;
        public static int mastery_blue_grey_600                   = 0x7f060286;
        public static int mastery_blue_grey_900                   = 0x7f060287;
        public static int mastery_blue_light                       = 0x7f060288;
        public static int mastery_green                            = 0x7f060289;
        public static int mastery_grey                             = 0x7f06028a;
        public static int mastery_grey_200                        = 0x7f06028b;
        public static int mastery_grey_20_transparent            = 0x7f06028c;
        public static int mastery_grey_dark                       = 0x7f06028d;
        public static int mastery_grey_light                      = 0x7f06028e;
        public static int mastery_grey_xdark                      = 0x7f06028f;
        public static int mastery_grey_xlight                     = 0x7f060290;
        public static int mastery_grey_xxdark                     = 0x7f060291;
        public static int mastery_grey_xxlight                    = 0x7f060292;
        public static int mastery_grey_xxxlight                   = 0x7f060293;
        public static int mastery_highlight_yellow               = 0x7f060294;
        public static int mastery_navy                             = 0x7f060295;
        public static int mastery_navy_dark                        = 0x7f060296;
        public static int mastery_orange                          = 0x7f060297;
        public static int mastery_primary_100                     = 0x7f060298;
        public static int mastery_primary_200                     = 0x7f060299;
        public static int mastery_purple                           = 0x7f06029a;
        public static int mastery_red                              = 0x7f06029b;
        public static int mastery_red_85_transparent              = 0x7f06029c;
        public static int mastery_yellow                           = 0x7f06029d;
        public static int nav_item_1                               = 0x7f060379;
        public static int nav_item_2                               = 0x7f06037a;
        public static int nav_item_3                               = 0x7f06037b;
        public static int nav_item_4                               = 0x7f06037c;
        public static int nav_item_5                               = 0x7f06037d;
        public static int nav_item_6                               = 0x7f06037e;
        public static int nav_item_7                               = 0x7f06037f;
        public static int nav_item_8                               = 0x7f060380;
        public static int nav_item_9                               = 0x7f060381;
        public static int primary                                  = 0x7f060386;
        public static int primary_10_transparent                  = 0x7f060387;
        public static int primary_60_transparent                  = 0x7f060388;
        public static int secondary                                = 0x7f060393;
        public static int secondary_10_transparent                = 0x7f060394;
        public static int secondary_60_transparent                = 0x7f060395;
        public static int secondary_90_transparent                = 0x7f060396;
        public static int tertiary                                 = 0x7f0603a3;
        public static int text_input_box_outline_stroke          = 0x7f0603a4;
        public static int text_primary                             = 0x7f0603a5;
        public static int text_primary_90_transparent             = 0x7f0603a6;
        public static int text_secondary                           = 0x7f0603a7;
        public static int text_secondary_20_transparent           = 0x7f0603a8;
        public static int text_secondary_70_transparent           = 0x7f0603a9;
        public static int text_tertiary                            = 0x7f0603aa;
        public static int text_tertiary_70_transparent            = 0x7f0603ab;
        public static int user_account                             = 0x7f0603ae;
        public static int user_account_action                      = 0x7f0603af;
        public static int user_account_action_negative            = 0x7f0603b0;
        public static int white                                    = 0x7f0603b1;
        public static int white_10_transparent                    = 0x7f0603b2;
        public static int white_70_transparent                    = 0x7f0603b3;
        public static int white_90_transparent                    = 0x7f0603b4;

        private color() {}
    }

}
