package com.fenretia.anytime;

public final class R {
  private R() {}

  public static final class color {
    public static int primary_dark = 2131100530;

    private color() {}
  }

  public static final class drawable {
    public static int launch_screen = 2131230901;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131230961;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230962;

    public static int rn_edit_text_material = 2131230980;

    public static int src_assets_images_app_error_errorbioauth = 2131230982;

    public static int src_assets_images_app_error_errordefault = 2131230983;

    public static int src_assets_images_app_error_errortimeout = 2131230984;

    public static int src_assets_images_app_resetpassword_requestsent = 2131230985;

    public static int src_assets_images_logos_anytimelogosub = 2131230986;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361859;

    private integer() {}
  }

  public static final class layout {
    public static int launch_screen = 2131492917;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820575;

    public static int default_web_client_id = 2131820644;

    public static int firebase_database_url = 2131820666;

    public static int gcm_defaultSenderId = 2131820667;

    public static int google_api_key = 2131820671;

    public static int google_app_id = 2131820672;

    public static int google_crash_reporting_api_key = 2131820673;

    public static int google_storage_bucket = 2131820674;

    public static int project_id = 2131820791;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886093;

    private style() {}
  }
}
