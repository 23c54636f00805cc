package com.solvelio.media;

public final class R {
    public static final class drawable {
        public static final int btn_add_big=2130837609;
        public static final int btn_add_big_disabled=2130837610;
        public static final int btn_add_big_pressed=2130837611;
        public static final int btn_add_small=2130837615;
        public static final int btn_add_small_disabled=2130837616;
        public static final int btn_add_small_pressed=2130837617;
        public static final int btn_add_small_selector=2130837618;
        public static final int btn_info_small=2130837623;
        public static final int btn_info_small_disabled=2130837624;
        public static final int btn_info_small_pressed=2130837625;
        public static final int btn_info_small_selector=2130837626;
        public static final int btn_lyrics_big=2130837627;
        public static final int btn_lyrics_disabled=2130837628;
        public static final int btn_lyrics_pressed=2130837629;
        public static final int btn_next_small=2130837634;
        public static final int btn_next_small_disable=2130837635;
        public static final int btn_next_small_pressed=2130837636;
        public static final int btn_next_small_selector=2130837637;
        public static final int btn_play_small_off=2130837643;
        public static final int btn_play_small_off_disable=2130837644;
        public static final int btn_play_small_off_pressed=2130837645;
        public static final int btn_play_small_on=2130837646;
        public static final int btn_play_small_on_pressed=2130837647;
        public static final int btn_previous_small=2130837652;
        public static final int btn_previous_small_disable=2130837653;
        public static final int btn_previous_small_pressed=2130837654;
        public static final int btn_previous_small_selector=2130837655;
        public static final int btn_repeat_big=2130837666;
        public static final int btn_repeat_big_pressed=2130837667;
        public static final int btn_repeat_big_selected=2130837668;
        public static final int btn_repeat_small=2130837669;
        public static final int btn_repeat_small_pressed=2130837670;
        public static final int btn_repeat_small_selected=2130837671;
        public static final int btn_repeat_small_selector=2130837672;
        public static final int btn_show_lyrics_selector=2130837683;
        public static final int btn_shuffle_big=2130837684;
        public static final int btn_shuffle_big_pressed=2130837685;
        public static final int btn_shuffle_big_selected=2130837686;
        public static final int btn_shuffle_small=2130837687;
        public static final int btn_shuffle_small_pressed=2130837688;
        public static final int btn_shuffle_small_selected=2130837689;
        public static final int btn_shuffle_small_selector=2130837690;
        public static final int ic_launcher=2130837773;
        public static final int play_pause_selector=2130837852;
        public static final int progress_bg_holo_dark=2130837857;
        public static final int progress_player=2130837858;
        public static final int progress_primary_holo_dark=2130837859;
        public static final int progress_secondary_holo_dark=2130837860;
        public static final int seek_thumb=2130837870;
        public static final int seek_thumb_normal=2130837871;
        public static final int seek_thumb_pressed=2130837872;
    }
    public static final class id {
        public static final int mediacontroller_progress=2131099884;
        public static final int pause=2131099882;
        public static final int time=2131099885;
        public static final int time_current=2131099883;
    }
    public static final class layout {
        public static final int media_controller=2130903092;
    }
    public static final class string {
        public static final int VideoView_error_button=2131492872;
        public static final int VideoView_error_text_invalid_progressive_playback=2131492870;
        public static final int VideoView_error_text_unknown=2131492871;
        public static final int VideoView_error_title=2131492869;
        public static final int app_name=2131492864;
        public static final int sCantPlay=2131492874;
        public static final int sVideoWarning=2131492873;
    }
    public static final class style {
        public static final int DCTMedia=2131427344;
        public static final int DCTMedia_MediaButton=2131427346;
        public static final int DCTMedia_MediaButton_Info=2131427352;
        public static final int DCTMedia_MediaButton_Next=2131427348;
        public static final int DCTMedia_MediaButton_Play=2131427347;
        public static final int DCTMedia_MediaButton_Previous=2131427349;
        public static final int DCTMedia_MediaButton_Repeat=2131427351;
        public static final int DCTMedia_MediaButton_Shuffle=2131427350;
        public static final int DCTMedia_SeekBar=2131427345;
    }
}
