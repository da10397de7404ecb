package com.evvovia.thermotrackMobileEdition;

public final class R {
    private R() {}
    public static final class array {
        public static final int destinationValues=0x7f010000;
        public static final int languageValues=0x7f010001;
        public static final int prefDestination=0x7f010002;
        public static final int prefLanguage=0x7f010003;
        private array() {}
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f020000;
        public static final int activity_vertical_margin=0x7f020001;
        private dimen() {}
    }
    public static final class drawable {
        public static final int alarm_green=0x7f030000;
        public static final int alarm_green_source=0x7f030001;
        public static final int alarm_orange=0x7f030002;
        public static final int alarm_orange_source=0x7f030003;
        public static final int alarm_red=0x7f030004;
        public static final int alarm_red_source=0x7f030005;
        public static final int alarmbutton=0x7f030006;
        public static final int bottom=0x7f030007;
        public static final int custom_button=0x7f030008;
        public static final int download=0x7f030009;
        public static final int email=0x7f03000a;
        public static final int email_colored=0x7f03000b;
        public static final int home=0x7f03000c;
        public static final int ic_launcher=0x7f03000d;
        public static final int info=0x7f03000e;
        public static final int link=0x7f03000f;
        public static final int localization=0x7f030010;
        public static final int mission=0x7f030011;
        public static final int mission_petit=0x7f030012;
        public static final int phone_number=0x7f030013;
        public static final int plug_and_track=0x7f030014;
        public static final int re_launch=0x7f030015;
        public static final int settings=0x7f030016;
        public static final int stop=0x7f030017;
        public static final int text_area=0x7f030018;
        public static final int trash=0x7f030019;
        private drawable() {}
    }
    public static final class id {
        public static final int PlugAndTrackEmail=0x7f040000;
        public static final int PlugAndTrackLocalization=0x7f040001;
        public static final int PlugAndTrackPhoneNumber=0x7f040002;
        public static final int PlugAndTrackWebsite=0x7f040003;
        public static final int Scroll=0x7f040004;
        public static final int USBLib=0x7f040005;
        public static final int USBSN=0x7f040006;
        public static final int about=0x7f040007;
        public static final int action_settings=0x7f040008;
        public static final int alarmButton=0x7f040009;
        public static final int alarmIndicator=0x7f04000a;
        public static final int alarmIndicatorVide=0x7f04000b;
        public static final int bottom_control_bar=0x7f04000c;
        public static final int button=0x7f04000d;
        public static final int buttoncancel=0x7f04000e;
        public static final int d_downloadButton=0x7f04000f;
        public static final int d_home=0x7f040010;
        public static final int d_send=0x7f040011;
        public static final int d_tableRow1=0x7f040012;
        public static final int deleteButtoncsv=0x7f040013;
        public static final int downloadButton=0x7f040014;
        public static final int download_last=0x7f040015;
        public static final int download_max=0x7f040016;
        public static final int download_min=0x7f040017;
        public static final int download_moy=0x7f040018;
        public static final int editTextDialogUserInput=0x7f040019;
        public static final int email=0x7f04001a;
        public static final int files_saved_counter=0x7f04001b;
        public static final int home=0x7f04001c;
        public static final int layout_root=0x7f04001d;
        public static final int lbl_last=0x7f04001e;
        public static final int lbl_max=0x7f04001f;
        public static final int lbl_min=0x7f040020;
        public static final int lbl_moy=0x7f040021;
        public static final int localization=0x7f040022;
        public static final int mailButtoncsv=0x7f040023;
        public static final int mailButtoncsvcolored=0x7f040024;
        public static final int main=0x7f040025;
        public static final int menu_settings=0x7f040026;
        public static final int missionButton=0x7f040027;
        public static final int phoneNumber=0x7f040028;
        public static final int relaunchButton=0x7f040029;
        public static final int results=0x7f04002a;
        public static final int settings=0x7f04002b;
        public static final int spinner=0x7f04002c;
        public static final int stopButton=0x7f04002d;
        public static final int tableLayout=0x7f04002e;
        public static final int tableRow1=0x7f04002f;
        public static final int tableRow2=0x7f040030;
        public static final int tableRow21=0x7f040031;
        public static final int tableRow22=0x7f040032;
        public static final int tableRow3=0x7f040033;
        public static final int tableRow4=0x7f040034;
        public static final int tableRow5=0x7f040035;
        public static final int tableRow6=0x7f040036;
        public static final int textView1=0x7f040037;
        public static final int top=0x7f040038;
        public static final int top_control_bar=0x7f040039;
        public static final int website=0x7f04003a;
        private id() {}
    }
    public static final class layout {
        public static final int activity_about=0x7f050000;
        public static final int activity_download=0x7f050001;
        public static final int buttonhome=0x7f050002;
        public static final int buttonmission=0x7f050003;
        public static final int fragment_about=0x7f050004;
        public static final int main=0x7f050005;
        public static final int prompts=0x7f050006;
        public static final int prompts_destinataire=0x7f050007;
        public static final int prompts_ds1921_duree=0x7f050008;
        public static final int prompts_ds1921_temperature=0x7f050009;
        public static final int prompts_ds1921_texte=0x7f05000a;
        public static final int prompts_ds1922_resolution=0x7f05000b;
        public static final int prompts_info=0x7f05000c;
        private layout() {}
    }
    public static final class menu {
        public static final int main_activity_actions=0x7f060000;
        public static final int note=0x7f060001;
        private menu() {}
    }
    public static final class string {
        public static final int USBSN=0x7f070000;
        public static final int about=0x7f070001;
        public static final int action_settings=0x7f070002;
        public static final int adaptreconnu=0x7f070003;
        public static final int alarm=0x7f070004;
        public static final int alarmIndicatorDescription=0x7f070005;
        public static final int alarm_detection=0x7f070006;
        public static final int alarm_green=0x7f070007;
        public static final int alarm_orange=0x7f070008;
        public static final int alarm_red=0x7f070009;
        public static final int another_destination=0x7f07000a;
        public static final int app_name=0x7f07000b;
        public static final int button_is_not_working=0x7f07000c;
        public static final int button_is_not_working_compatible=0x7f07000d;
        public static final int button_supported=0x7f07000e;
        public static final int cancel=0x7f07000f;
        public static final int csv_Delete=0x7f070010;
        public static final int csv_Empty=0x7f070011;
        public static final int csv_Select=0x7f070012;
        public static final int csv_Subject=0x7f070013;
        public static final int csv_Text=0x7f070014;
        public static final int data_not_sent=0x7f070015;
        public static final int data_saved=0x7f070016;
        public static final int data_sent=0x7f070017;
        public static final int deletecsv=0x7f070018;
        public static final int destinatairePDF=0x7f070019;
        public static final int download=0x7f07001a;
        public static final int download_last=0x7f07001b;
        public static final int download_max=0x7f07001c;
        public static final int download_max_val=0x7f07001d;
        public static final int download_min=0x7f07001e;
        public static final int download_min_val=0x7f07001f;
        public static final int download_moy=0x7f070020;
        public static final int download_moy_val=0x7f070021;
        public static final int downloadcsv=0x7f070022;
        public static final int email=0x7f070023;
        public static final int enter_your_destination=0x7f070024;
        public static final int error=0x7f070025;
        public static final int files_to_upload=0x7f070026;
        public static final int home=0x7f070027;
        public static final int incompatible_with=0x7f070028;
        public static final int invalid_url=0x7f070029;
        public static final int localization=0x7f07002a;
        public static final int m_NVRAM=0x7f07002b;
        public static final int m_NVRAM_Texte=0x7f07002c;
        public static final int m_cab=0x7f07002d;
        public static final int m_cat_alarm=0x7f07002e;
        public static final int m_cat_alarmhum=0x7f07002f;
        public static final int m_cat_alarmtemp=0x7f070030;
        public static final int m_cat_general=0x7f070031;
        public static final int m_cat_memory=0x7f070032;
        public static final int m_fini=0x7f070033;
        public static final int m_highlevel=0x7f070034;
        public static final int m_highlevelhum=0x7f070035;
        public static final int m_highleveltemp=0x7f070036;
        public static final int m_highleveltempo=0x7f070037;
        public static final int m_lowlevel=0x7f070038;
        public static final int m_lowlevelhum=0x7f070039;
        public static final int m_lowleveltemp=0x7f07003a;
        public static final int m_lowleveltempo=0x7f07003b;
        public static final int m_param=0x7f07003c;
        public static final int m_pbhum=0x7f07003d;
        public static final int m_pbmauvaisbutton=0x7f07003e;
        public static final int m_pbtemp=0x7f07003f;
        public static final int m_pbtempo=0x7f070040;
        public static final int m_resolution=0x7f070041;
        public static final int m_resolutionhum=0x7f070042;
        public static final int m_resolutiontemp=0x7f070043;
        public static final int m_rollover=0x7f070044;
        public static final int m_samplerate=0x7f070045;
        public static final int m_suta=0x7f070046;
        public static final int m_synchro=0x7f070047;
        public static final int mailcsv=0x7f070048;
        public static final int menu_settings=0x7f070049;
        public static final int mission=0x7f07004a;
        public static final int mission_pasdemarre=0x7f07004b;
        public static final int new_mission_is_set=0x7f07004c;
        public static final int no_button_detected=0x7f07004d;
        public static final int no_sample=0x7f07004e;
        public static final int pb_a_la_lecture_1=0x7f07004f;
        public static final int pb_a_la_lecture_2=0x7f070050;
        public static final int pbadapt=0x7f070051;
        public static final int pbadaptinternet=0x7f070052;
        public static final int phone_number=0x7f070053;
        public static final int place_the_button_on_the_reader=0x7f070054;
        public static final int please_connect_DS9490_adapter=0x7f070055;
        public static final int pref_cat_pdf=0x7f070056;
        public static final int pref_customURL=0x7f070057;
        public static final int pref_customURL_summary=0x7f070058;
        public static final int pref_destination=0x7f070059;
        public static final int pref_destination_summary=0x7f07005a;
        public static final int pref_idCompany=0x7f07005b;
        public static final int pref_idCompany_summary=0x7f07005c;
        public static final int pref_language=0x7f07005d;
        public static final int pref_language_default=0x7f07005e;
        public static final int pref_language_summary=0x7f07005f;
        public static final int pref_mailpdf=0x7f070060;
        public static final int pref_mailpdf_summary=0x7f070061;
        public static final int pref_pdf=0x7f070062;
        public static final int previous_data_sent=0x7f070063;
        public static final int reading_button=0x7f070064;
        public static final int relaunch=0x7f070065;
        public static final int relaunching_button=0x7f070066;
        public static final int settings=0x7f070067;
        public static final int stop_button=0x7f070068;
        public static final int stopped_button=0x7f070069;
        public static final int stopping_button=0x7f07006a;
        public static final int title_activity_about=0x7f07006b;
        public static final int title_activity_download=0x7f07006c;
        public static final int title_activity_note=0x7f07006d;
        public static final int title_cancel=0x7f07006e;
        public static final int title_pref_mission=0x7f07006f;
        public static final int url_example=0x7f070070;
        public static final int waiting_for_user_intervention=0x7f070071;
        public static final int warning_pref_destination=0x7f070072;
        public static final int warning_pref_idCompany=0x7f070073;
        public static final int website=0x7f070074;
        private string() {}
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        private style() {}
    }
    public static final class xml {
        public static final int device_filter=0x7f090000;
        public static final int file_paths=0x7f090001;
        public static final int missionds1921=0x7f090002;
        public static final int missionds1922=0x7f090003;
        public static final int missionds1923=0x7f090004;
        public static final int preferences=0x7f090005;
        private xml() {}
    }
}
