package com.soldatix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int connection_accent = 0x7f05002c;
    public static int connection_ink = 0x7f05002d;
    public static int connection_muted = 0x7f05002e;
    public static int connection_tint = 0x7f05002f;
    public static int connection_white = 0x7f050030;
  }

  public static final class dimen {
    private dimen() {}

    public static int launch_brand_gap = 0x7f06005f;
    public static int launch_mark_height = 0x7f060060;
    public static int launch_mark_width = 0x7f060061;
    public static int launch_orbit_size = 0x7f060062;
    public static int launch_padding = 0x7f060063;
    public static int launch_spinner_gap = 0x7f060064;
  }

  public static final class drawable {
    private drawable() {}

    public static int connection_art = 0x7f07005e;
    public static int connection_background = 0x7f07005f;
    public static int connection_primary = 0x7f070060;
    public static int connection_secondary = 0x7f070061;
    public static int ic_foreground = 0x7f07006a;
    public static int ic_notification = 0x7f07006b;
    public static int ic_update_rocket = 0x7f07006c;
    public static int launch_background = 0x7f07006d;
    public static int soldatix_logo = 0x7f07007b;
    public static int soldatix_mark = 0x7f07007c;
  }

  public static final class id {
    private id() {}

    public static int connection_art = 0x7f080047;
    public static int connection_brand = 0x7f080048;
    public static int connection_browser = 0x7f080049;
    public static int connection_content = 0x7f08004a;
    public static int connection_detail = 0x7f08004b;
    public static int connection_hero = 0x7f08004c;
    public static int connection_hint = 0x7f08004d;
    public static int connection_retry = 0x7f08004e;
    public static int connection_spinner = 0x7f08004f;
    public static int connection_title = 0x7f080050;
    public static int launch_brand = 0x7f08006e;
    public static int launch_logo = 0x7f08006f;
    public static int launch_motion = 0x7f080070;
    public static int launch_spinner = 0x7f080071;
    public static int launch_tagline = 0x7f080072;
    public static int update_accept = 0x7f0800bd;
    public static int update_background = 0x7f0800be;
    public static int update_dialog_body = 0x7f0800bf;
    public static int update_heading = 0x7f0800c0;
    public static int update_later = 0x7f0800c1;
    public static int update_rocket = 0x7f0800c2;
  }

  public static final class layout {
    private layout() {}

    public static int connection_error_content = 0x7f0b001c;
    public static int launch_cover = 0x7f0b0021;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int biometric_cancel = 0x7f0d001c;
    public static int biometric_enable = 0x7f0d001d;
    public static int biometric_login = 0x7f0d001e;
    public static int biometric_payment = 0x7f0d001f;
    public static int biometric_payment_title = 0x7f0d0020;
    public static int biometric_title = 0x7f0d0021;
    public static int brand_name = 0x7f0d0022;
    public static int brand_tagline = 0x7f0d0023;
    public static int browser = 0x7f0d0024;
    public static int choose_image = 0x7f0d002c;
    public static int connection_connecting = 0x7f0d002e;
    public static int connection_connecting_detail = 0x7f0d002f;
    public static int connection_error = 0x7f0d0030;
    public static int connection_hint = 0x7f0d0031;
    public static int connection_secure_detail = 0x7f0d0032;
    public static int connection_secure_title = 0x7f0d0033;
    public static int connection_title = 0x7f0d0034;
    public static int download_background = 0x7f0d0036;
    public static int download_background_hint = 0x7f0d0037;
    public static int download_cancel = 0x7f0d0038;
    public static int download_failed = 0x7f0d0039;
    public static int download_progress = 0x7f0d003a;
    public static int download_ready = 0x7f0d003b;
    public static int download_retry = 0x7f0d003c;
    public static int download_verifying = 0x7f0d003d;
    public static int download_waiting = 0x7f0d003e;
    public static int downloading = 0x7f0d003f;
    public static int image_saved = 0x7f0d004a;
    public static int install_allow = 0x7f0d004b;
    public static int install_permission_denied = 0x7f0d004c;
    public static int install_permission_message = 0x7f0d004d;
    public static int install_permission_title = 0x7f0d004e;
    public static int install_unavailable = 0x7f0d004f;
    public static int invitation_share = 0x7f0d0050;
    public static int later = 0x7f0d0051;
    public static int refresh = 0x7f0d0052;
    public static int retry = 0x7f0d0053;
    public static int save_failed = 0x7f0d0054;
    public static int save_image = 0x7f0d0055;
    public static int unavailable = 0x7f0d0058;
    public static int update = 0x7f0d0059;
    public static int update_message = 0x7f0d005a;
    public static int update_title = 0x7f0d005b;
    public static int web_update = 0x7f0d005c;
    public static int web_update_message = 0x7f0d005d;
    public static int web_updated = 0x7f0d005e;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0e0005;
    public static int ConnectionAction = 0x7f0e00a2;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f100000;
  }
}
