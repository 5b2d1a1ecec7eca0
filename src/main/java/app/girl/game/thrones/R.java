package app.girl.game.thrones;

public final class R {
  private R() {}

  public static final class id {
    public static int webView = 2131230952;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427357;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int com_crashlytics_android_build_id = 2131623965;
    public static int gcm_defaultSenderId = 2131624014;
    public static int google_api_key = 2131624015;
    public static int google_app_id = 2131624016;
    public static int google_crash_reporting_api_key = 2131624017;
    public static int google_storage_bucket = 2131624018;
    public static int project_id = 2131624019;

    private string() {}
  }
}
