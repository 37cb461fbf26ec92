package pl.galrovio.estate;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int _web_public_assets_estatehero = 2131230760;
    public static int _web_public_assets_icon192 = 2131230761;
    public static int ic_launcher_background = 2131230871;
    public static int rn_edit_text_material = 2131230960;
    public static int splashscreen_logo = 2131230961;

    private drawable() {
    }
  }

  public static final class color {
    public static int colorPrimary = 2131099698;
    public static int iconBackground = 2131099747;
    public static int splashscreen_background = 2131100589;

    private color() {
    }
  }

  public static final class string {
    public static int app_name = 2131820573;
    public static int react_native_dev_server_ip = 2131820770;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131886093;
    public static int Theme_App_SplashScreen = 2131886682;

    private style() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;

    private mipmap() {
    }
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361861;

    private integer() {
    }
  }

  public static final class raw {
    public static int __assets_fonts_cormorantgaramond = 2131755008;
    public static int __assets_fonts_interregular = 2131755009;
    public static int __assets_fonts_intersemibold = 2131755010;
    public static int keep = 2131755011;

    private raw() {
    }
  }
}
