package com.cn.vellarex.onlineexam;

public final class R {
    public static final class anim {
        public static final int load_animation=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int color_dark_grey=0x7f050002;
        public static final int link_color=0x7f050001;
        public static final int simiple_button_color=0x7f050000;
    }
    public static final class drawable {
        public static final int background_login=0x7f020000;
        public static final int background_login_div=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int blue_button=0x7f020003;
        public static final int defaultlogo=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int layer_next_true=0x7f020006;
        public static final int layer_previous_true=0x7f020007;
        public static final int login=0x7f020008;
        public static final int logo_bg=0x7f020009;
        public static final int next=0x7f02000a;
        public static final int previous=0x7f02000b;
        public static final int selector_next_true=0x7f02000c;
        public static final int selector_previous_true=0x7f02000d;
        public static final int shape=0x7f02000e;
        public static final int shape_fog4=0x7f02000f;
        public static final int undo=0x7f020010;
    }
    public static final class id {
        public static final int btn_back=0x7f080014;
        public static final int database_edit=0x7f08000f;
        public static final int dialog_view=0x7f080004;
        public static final int draw_erase=0x7f08001a;
        public static final int draw_pen=0x7f08001b;
        public static final int draw_undo=0x7f080019;
        public static final int fingerView=0x7f080000;
        public static final int finger_move=0x7f080001;
        public static final int id_logo=0x7f080011;
        public static final int img=0x7f080005;
        public static final int login_database_input=0x7f08000e;
        public static final int login_div=0x7f080007;
        public static final int login_password_input=0x7f08000a;
        public static final int login_server_input=0x7f08000c;
        public static final int login_user_input=0x7f080008;
        public static final int main_left=0x7f080015;
        public static final int number_input=0x7f080003;
        public static final int password_edit=0x7f08000b;
        public static final int pgBar=0x7f080012;
        public static final int server_edit=0x7f08000d;
        public static final int signin_button=0x7f080010;
        public static final int tipTextView=0x7f080006;
        public static final int title=0x7f080018;
        public static final int topLayout=0x7f080016;
        public static final int tv1=0x7f080013;
        public static final int usermsg=0x7f080002;
        public static final int username_edit=0x7f080009;
        public static final int web=0x7f080017;
    }
    public static final class layout {
        public static final int finger=0x7f030000;
        public static final int left=0x7f030001;
        public static final int loading_dialog=0x7f030002;
        public static final int login=0x7f030003;
        public static final int logo=0x7f030004;
        public static final int main=0x7f030005;
        public static final int right=0x7f030006;
        public static final int top=0x7f030007;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int loginUrl=0x7f060009;
        public static final int login_label_database=0x7f060005;
        public static final int login_label_password=0x7f060002;
        public static final int login_label_server=0x7f060004;
        public static final int login_label_signin=0x7f060003;
        public static final int login_label_username=0x7f060001;
        public static final int login_register_link=0x7f060008;
        public static final int login_status_logging_in=0x7f060006;
        public static final int login_username_hint=0x7f060007;
        public static final int pageUrl=0x7f06000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int list_item_seperator_layout=0x7f070003;
        public static final int loading_dialog=0x7f070005;
        public static final int normalText=0x7f070002;
        public static final int vertical_seperator_layout=0x7f070004;
    }
}
