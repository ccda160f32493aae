package com.garbelia.automovie;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2131034137;

    public static int bad = 2131034146;

    public static int bg = 2131034147;

    public static int brand_ink = 2131034148;

    public static int card = 2131034159;

    public static int field = 2131034208;

    public static int ink = 2131034213;

    public static int line = 2131034214;

    public static int muted = 2131034869;

    public static int page_bg = 2131034872;

    public static int white = 2131034895;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_fab = 2131165305;

    public static int bg_input = 2131165306;

    public static int ic_reload = 2131165337;
  }

  public static final class id {
    private id() {}

    public static int btn_login = 2131230818;

    public static int btn_reload = 2131230819;

    public static int btn_retry = 2131230820;

    public static int err_box = 2131230902;

    public static int et_pass = 2131230904;

    public static int et_user = 2131230905;

    public static int loading_box = 2131230967;

    public static int login_root = 2131230968;

    public static int pb_loading = 2131231076;

    public static int tv_err = 2131231206;

    public static int tv_err_msg = 2131231207;

    public static int tv_loading = 2131231208;

    public static int tv_sub = 2131231209;

    public static int tv_title = 2131231210;

    public static int tv_ver = 2131231211;

    public static int web = 2131231226;
  }

  public static final class layout {
    private layout() {}

    public static int activity_login = 2131427356;

    public static int activity_main = 2131427357;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_fg = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;

    public static int bad_credentials = 2131689502;

    public static int entering = 2131689520;

    public static int logging_in = 2131689529;

    public static int login = 2131689530;

    public static int login_sub = 2131689531;

    public static int login_title = 2131689532;

    public static int logout = 2131689533;

    public static int no_network = 2131689634;

    public static int password = 2131689635;

    public static int retry = 2131689641;

    public static int session_expired = 2131689646;

    public static int username = 2131689650;
  }

  public static final class style {
    private style() {}

    public static int Theme_AutoMovie = 2131755553;

    public static int Theme_AutoMovie_Fullscreen = 2131755554;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131886080;
  }
}
