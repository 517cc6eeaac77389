package com.prisavex.lilicard;

public final class R {
  private R() {}

  /**
   * Color resources
   * منابع رنگ
   */
  public static final class color {
    public static final int black = 2131034145;
    public static final int brand_accent = 2131034146;
    public static final int brand_primary = 2131034147;
    public static final int brand_primary_dark = 2131034148;
    public static final int splash_bg = 2131034881;
    public static final int white = 2131034890;

    private color() {}
  }

  /**
   * Drawable resources
   * منابع Drawable
   */
  public static final class drawable {
    public static final int dialog_card_bg = 2131165318;
    public static final int dialog_icon_bg = 2131165319;
    public static final int ic_exit_warning = 2131165329;
    public static final int ic_no_network = 2131165419;
    public static final int ic_power_off = 2131165338;
    public static final int ic_refresh = 2131165421;
    public static final int network_error_bg = 2131165417;
    public static final int network_error_icon_bg = 2131165418;
    public static final int network_retry_btn_bg = 2131165420;
    public static final int splash_background = 2131165413;

    private drawable() {}
  }

  /**
   * Layout resources
   * منابع Layout
   */
  public static final class layout {
    public static final int dialog_exit = 2131427372;
    public static final int dialog_update = 2131427437;
    public static final int network_error_view = 2131427436;

    private layout() {}
  }

  /**
   * String resources
   * منابع String
   */
  public static final class string {
    public static final int app_name = 2131689500;
    public static final int bazaar_not_installed = 2131689502;
    public static final int error_connection_failed = 2131689521;
    public static final int error_no_network = 2131689523;
    public static final int error_no_network_message = 2131689654;
    public static final int error_no_network_retry = 2131689655;
    public static final int error_no_network_settings = 2131689656;
    public static final int error_no_network_subtitle = 2131689653;
    public static final int error_no_network_title = 2131689652;
    public static final int exit_confirm = 2131689524;
    public static final int exit_dialog_message = 2131689525;
    public static final int exit_dialog_no = 2131689526;
    public static final int exit_dialog_title = 2131689527;
    public static final int exit_dialog_yes = 2131689528;
    public static final int payment_canceled = 2131689640;
    public static final int payment_failed = 2131689641;
    public static final int payment_pending = 2131689642;
    public static final int payment_success = 2131689643;
    public static final int retry = 2131689644;

    private string() {}
  }

  /**
   * Style resources
   * منابع Style
   */
  public static final class style {
    public static final int Theme_Lilicard = 2131755559;
    public static final int Theme_Lilicard_SplashScreen = 2131755560;

    private style() {}
  }

  /**
   * XML resources
   * منابع XML
   */
  public static final class xml {
    public static final int network_security_config = 2131886080;

    private xml() {}
  }

  /**
   * View ID resources
   * منابع شناسه View
   */
  public static final class id {
    public static final int btnExit = 2131230818;
    public static final int btnNetworkSettings = 2131231225;
    public static final int btnRetry = 2131231224;
    public static final int btnStay = 2131230819;
    public static final int btnUpdateDownload = 2131231226;
    public static final int btnUpdateLater = 2131231227;
    public static final int exitDialogMessage = 2131230902;
    public static final int exitDialogTitle = 2131230903;

    private id() {}
  }

  /**
   * Mipmap resources - Launcher icons
   * منابع Mipmap - آیکون‌های Launcher
   */
  public static final class mipmap {
    public static final int ic_launcher = 2131558400;
    public static final int ic_launcher_foreground = 2131558401;
    public static final int ic_launcher_round = 2131558402;

    private mipmap() {}
  }
}
