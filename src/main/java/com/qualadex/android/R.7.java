package com.qualadex.android;

public final class R {
  public static final class string {
    public static int user_profile_password=0x7f130676;

    public static int user_profile_phone=0x7f130677;

    public static int user_profile_purchase_receipts=0x7f130678;

    public static int user_profile_reset_progress=0x7f130679;

    public static int user_profile_settings=0x7f13067a;

    public static int user_profile_sign_out=0x7f13067b;

    public static int user_profile_status_add=0x7f13067c;

    public static int user_profile_status_na=0x7f13067d;

    public static int user_profile_status_passed=0x7f13067e;

    public static int user_profile_status_unsuccessful=0x7f13067f;

    public static int user_profile_sync_progress=0x7f130680;

    public static int user_profile_unlock=0x7f130681;

    public static int user_profile_your_photo=0x7f130682;

    public static int uses_answer_choice_letters=0x7f130683;

    public static int value_add_on=0x7f130686;

    public static int value_add_on_upgrade_screen=0x7f130687;

    public static int value_after_question=0x7f130688;

    public static int value_after_test=0x7f130689;

    public static int value_android=0x7f13068a;

    public static int value_answered=0x7f13068b;

    public static int value_asc=0x7f13068c;

    public static int value_asset_association=0x7f13068d;

    public static int value_audio=0x7f13068e;

    public static int value_card=0x7f13068f;

    public static int value_catalog_home_page=0x7f130690;

    public static int value_catalog_page=0x7f130691;

    public static int value_catalog_profile_screen=0x7f130692;

    public static int value_category=0x7f130693;

    public static int value_category_type=0x7f130694;

    public static int value_contextual_upgrade_screen=0x7f130695;

    public static int value_dashboard=0x7f130696;

    public static int value_desc=0x7f130697;

    public static int value_downvote=0x7f130698;

    public static int value_email=0x7f130699;

    public static int value_error=0x7f13069a;

    public static int value_extension=0x7f13069b;

    public static int value_facebook=0x7f13069c;

    public static int value_failure=0x7f13069d;

    public static int value_false=0x7f13069e;

    public static int value_first_question_answered=0x7f13069f;

    public static int value_ftux=0x7f1306a0;

    public static int value_google=0x7f1306a1;

    public static int value_google_play=0x7f1306a2;

    public static int value_home=0x7f1306a3;

    public static int value_home_library=0x7f1306a4;

    public static int value_image=0x7f1306a5;

    public static int value_message=0x7f1306a6;

    public static int value_month=0x7f1306a7;

    public static int value_more_options=0x7f1306a8;

    public static int value_na=0x7f1306a9;

    public static int value_native=0x7f1306aa;

    public static int value_negative=0x7f1306ab;

    public static int value_onboarding=0x7f1306ac;

    public static int value_percent=0x7f1306ad;

    public static int value_positive=0x7f1306ae;

    public static int value_practice_question=0x7f1306af;

    public static int value_preferred=0x7f1306b0;

    public static int value_profile=0x7f1306b1;

    public static int value_purchase=0x7f1306b2;

    public static int value_qotd_modal=0x7f1306b3;

    public static int value_question=0x7f1306b4;

    public static int value_rate_limit_counter=0x7f1306b5;

    public static int value_refer_message=0x7f1306b6;

    public static int value_resume=0x7f1306b7;

    public static int value_search=0x7f1306b8;

    public static int value_search_results=0x7f1306b9;

    public static int value_share=0x7f1306ba;

    public static int value_social_proof=0x7f1306bb;

    public static int value_success=0x7f1306bc;

    public static int value_topic=0x7f1306bd;

    public static int value_trial=0x7f1306be;

    public static int value_true=0x7f1306bf;

    public static int value_unanswered=0x7f1306c0;

    public static int value_upgrade=0x7f1306c1;

    public static int value_upvote=0x7f1306c2;

    public static int value_user_account=0x7f1306c3;

    public static int value_video=0x7f1306c4;

    public static int value_view_all=0x7f1306c5;

    public static int value_web_view=0x7f1306c6;

    public static int value_week=0x7f1306c7;

    public static int value_year=0x7f1306c8;

    public static int verifying_purchase=0x7f1306c9;

    public static int version=0x7f1306ca;

    public static int video=0x7f1306cb;

    public static int view=0x7f1306cc;

    public static int view_all=0x7f1306cd;

    public static int view_all_x_comments=0x7f1306ce;

    public static int view_answer_legend=0x7f1306cf;

    public static int view_exhibits=0x7f1306d0;

    public static int view_membership_options=0x7f1306d1;

    public static int view_note_for_x=0x7f1306d2;

    public static int view_performance=0x7f1306d3;

    public static int view_question=0x7f1306d4;

    public static int was_this_helpful=0x7f1306d5;

    public static int watch_video_clip=0x7f1306d6;

    public static int weakest=0x7f1306d7;

    public static int week=0x7f1306d8;

    public static int weekly=0x7f1306d9;

    public static int welcome_back=0x7f1306da;

    public static int welcome_back_x=0x7f1306db;

    public static int welcome_screen_subtitle=0x7f1306dc;

    public static int welcome_to_x=0x7f1306dd;

    public static int well_email_instructions=0x7f1306de;

    public static int well_notify_you_when_new_messages_are_available=0x7f1306df;

    public static int well_save_your_progress_so_you_can_continue_later=0x7f1306e0;

    public static int widget_rate_limit_text_plural_x=0x7f1306e1;

    public static int widget_rate_limit_text_singular_x=0x7f1306e2;

    public static int x_billed_for_y=0x7f1306e3;

    public static int x_billed_y=0x7f1306e4;

    public static int x_comment=0x7f1306e5;

    public static int x_comments=0x7f1306e6;

    public static int x_day_streak=0x7f1306e7;

    public static int x_days=0x7f1306e8;

    public static int x_days_free_then_x_x=0x7f1306e9;

    public static int x_days_free_then_x_x_alt=0x7f1306ea;

    public static int x_hr_y_min_z_sec=0x7f1306eb;

    public static int x_questions_date=0x7f1306ec;

    public static int x_remain_of_full_free_access=0x7f1306ed;

    public static int x_remaining=0x7f1306ee;

    public static int x_story=0x7f1306ef;

    public static int x_trial=0x7f1306f0;

    public static int x_value=0x7f1306f1;

    public static int year=0x7f1306f2;

    public static int yearly=0x7f1306f3;

    public static int yes=0x7f1306f4;

    public static int you_did_it=0x7f1306f5;

    public static int you_ve_completed_the_x_category=0x7f1306f6;

    public static int your_answer=0x7f1306f7;

    public static int your_first_x_days_are_free=0x7f1306f8;

    public static int your_full_access_has_expired=0x7f1306f9;

    public static int your_progress_has_been_reset=0x7f1306fa;

    public static int your_todo_list=0x7f1306fb;

    public static int youre_up_to_date=0x7f1306fc;

    public static int zero=0x7f1306fd;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme_AppBarOverlay=0x7f14000b;

    public static int AppTheme_AppBarOverlay_Light=0x7f14000c;

    public static int AppTheme_PopupOverlay=0x7f14000d;

    public static int AppWidgetResumeButtonStyle=0x7f14000e;

    public static int ButtonMastery=0x7f140129;

    public static int ButtonMasteryAction=0x7f14012a;

    public static int ButtonMasteryActionNegativeNoOutline=0x7f14012b;

    public static int ButtonMasteryNoOutline=0x7f14012c;

    public static int ButtonMasterySmallToggle=0x7f14012d;

    public static int ButtonStyle=0x7f14012e;

    public static int CatalogActionButtonStyle=0x7f140132;

    public static int CategoriesTagsText=0x7f140133;

    public static int Chip_TimePicker=0x7f140134;

    public static int DatePicker=0x7f140135;

    public static int DatePicker_EditText=0x7f140136;

    public static int DiscussionInputFilledBox=0x7f140137;

    public static int DiscussionReply=0x7f140138;

    public static int HLT=0x7f140159;

    public static int HLT_Fullscreen=0x7f14015a;

    public static int HLT_Fullscreen_Transparent=0x7f14015b;

    public static int HLT_NoActionBar=0x7f14015c;

    public static int HLT_Transparent=0x7f14015d;

    public static int MaterialButton_TimePicker=0x7f140172;

    public static int MaterialClock_TimePicker=0x7f140173;

    public static int MaterialSwitch=0x7f140174;

    public static int ProgressMetricsRadioButton=0x7f1401a7;

    public static int SearchViewStyle=0x7f1401b9;

    public static int SpinnerDropDown=0x7f1401f8;

    public static int TabLayoutTabTextAppearance=0x7f1401f9;

    public static int TabbedInnerFragmentTextAppearance=0x7f1401fa;

    public static int ThemeOverlay_MaterialSwitch=0x7f140351;

    public static int TimePicker=0x7f140352;

    public static int UserAccountEditText=0x7f1403a6;

    public static int UserAccountInputOutlinedBox=0x7f1403a7;

    private style() {
    }
  }

  public static final class styleable {
    public static int AnswerState_state_correct=0;

    public static int[] AnswerState={
      0x7f040489
    };

    public static int ContentSmartView_android_fontFamily=3;

    public static int ContentSmartView_android_gravity=1;

    public static int ContentSmartView_android_lineSpacingMultiplier=2;

    public static int ContentSmartView_android_textFontWeight=4;

    public static int ContentSmartView_android_textStyle=0;

    public static int ContentSmartView_highlightAttributeId=5;

    public static int ContentSmartView_textColor=6;

    public static int ContentSmartView_textSize=7;

    public static int[] ContentSmartView={
      0x01010097, 0x010100af, 0x01010218, 0x010103ac, 
      0x01010585, 0x7f040260, 0x7f0404fe, 0x7f040510
    };

    public static int HeaderSeekBar_lower_limit=0;

    public static int HeaderSeekBar_thumb=1;

    public static int HeaderSeekBar_upper_limit=2;

    public static int[] HeaderSeekBar={
      0x7f040324, 0x7f040518, 0x7f040569
    };

    public static int ProgressMeter_show_progress_numbers=0;

    public static int[] ProgressMeter={
      0x7f040457
    };

    public static int ProgressRing_background_fill_color=0;

    public static int ProgressRing_background_ring_color=1;

    public static int ProgressRing_disabled_background_ring_color=2;

    public static int ProgressRing_foreground_ring_color=3;

    public static int ProgressRing_stroke=4;

    public static int[] ProgressRing={
      0x7f040060, 0x7f040061, 0x7f0401ab, 0x7f040249, 
      0x7f040493
    };

    public static int RationaleCard_background=0;

    public static int RationaleCard_height_limited=1;

    public static int RationaleCard_icon=2;

    public static int RationaleCard_title=3;

    public static int[] RationaleCard={
      0x7f040055, 0x7f040254, 0x7f04026a, 0x7f040532
    };

    public static int TextResize_font_size_interpolator=0;

    public static int[] TextResize={
      0x7f040245
    };

    private styleable() {
    }
  }

  public static final class transition {
    public static int auto_transition=0x7f160000;

    public static int window_transition=0x7f160001;

    private transition() {
    }
  }

  public static final class xml {
    public static int appwidget_info_resume=0x7f170001;

    public static int provider_paths=0x7f170004;

    public static int sync_content_adapter=0x7f170005;

    public static int sync_content_authenticator=0x7f170006;

    private xml() {
    }
  }
}
