package app.karna.financial;

/**
 * Application-specific resource ids.
 */
public final class R {
  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_background = 0x7f0d0001;
    public static int ic_launcher_foreground = 0x7f0d0002;
    public static int ic_launcher_monochrome = 0x7f0d0003;

    private mipmap() {}
  }
  public static final class color {
    public static int karna_bg = 0x7f060045;

    private color() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;

    private xml() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 0x7f0f0046;
    public static int google_app_id = 0x7f0f004b;
    public static int google_api_key = 0x7f0f004a;
    public static int google_crash_reporting_api_key = 0x7f0f004c;
    public static int google_storage_bucket = 0x7f0f004d;
    public static int project_id = 0x7f0f004e;
    public static int default_web_client_id = 0x7f0f003b;
    public static int app_name = 0x7f0f001e;

    private string() {}
  }

  public static final class style {
    public static int Theme_Karna = 0x7f10010b;

    private style() {}
  }

  private R() {}
}
