package com.galdador.android.sns.services;

public final class R {
    public static final class array {
        public static final int sns_polling_entries=0x7f050000;
        public static final int sns_polling_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int facebook_step01_finished=0x7f020000;
        public static final int facebook_step01_focus=0x7f020001;
        public static final int facebook_step01_notyet=0x7f020002;
        public static final int facebook_step02_finished=0x7f020003;
        public static final int facebook_step02_focus=0x7f020004;
        public static final int facebook_step02_notyet=0x7f020005;
        public static final int facebook_step03_finished=0x7f020006;
        public static final int facebook_step03_focus=0x7f020007;
        public static final int facebook_step03_notyet=0x7f020008;
        public static final int facebook_step04_finished=0x7f020009;
        public static final int facebook_step04_focus=0x7f02000a;
        public static final int facebook_step04_notyet=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int photo_background=0x7f02000d;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f070006;
        public static final int TextView01=0x7f070003;
        public static final int TextView02=0x7f07000b;
        public static final int account=0x7f070008;
        public static final int cancel=0x7f070007;
        public static final int data=0x7f07000c;
        public static final int email=0x7f07000a;
        public static final int name=0x7f070001;
        public static final int ok=0x7f070009;
        public static final int photo=0x7f070000;
        public static final int progress_bar=0x7f070005;
        public static final int status=0x7f070004;
        public static final int web=0x7f070002;
    }
    public static final class layout {
        public static final int facebook_account=0x7f030000;
        public static final int facebook_account_list_item=0x7f030001;
        public static final int facebook_setup=0x7f030002;
        public static final int facebook_sync=0x7f030003;
        public static final int flickr_account=0x7f030004;
        public static final int flickr_setup=0x7f030005;
        public static final int picasa_account=0x7f030006;
        public static final int twitter_account=0x7f030007;
        public static final int youtube_account=0x7f030008;
    }
    public static final class string {
        public static final int add=0x7f06001b;
        public static final int app_name=0x7f060001;
        public static final int buildid=0x7f060000;
        public static final int cancel=0x7f060005;
        public static final int done=0x7f060006;
        public static final int facebook_sync=0x7f060007;
        public static final int facebook_sync_confirm=0x7f060008;
        public static final int flickr_account_description=0x7f060017;
        public static final int flickr_email_desc=0x7f060003;
        public static final int flickr_label=0x7f060010;
        public static final int loading=0x7f06000e;
        public static final int notification_permission_problem=0x7f06000a;
        public static final int notification_title_publish=0x7f06000b;
        public static final int notification_title_read=0x7f060009;
        public static final int notification_uploading=0x7f06000c;
        public static final int notification_uploading_desc=0x7f06000d;
        public static final int ok=0x7f060004;
        public static final int picasa_account_description=0x7f060015;
        public static final int picasa_label=0x7f060012;
        public static final int polling_category=0x7f060018;
        public static final int reload=0x7f06000f;
        public static final int sns_setting_polling_summary=0x7f06001a;
        public static final int sns_setting_polling_title=0x7f060019;
        public static final int twitter_account_description=0x7f060014;
        public static final int twitter_label=0x7f060011;
        public static final int upload_email=0x7f060002;
        public static final int version=0x7f06001c;
        public static final int youtube_account_description=0x7f060016;
        public static final int youtube_label=0x7f060013;
    }
    public static final class xml {
        public static final int sns_setting=0x7f040000;
    }
}
