package ru.bridalor.intrada.online;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int intrada_accent = 0x7f050039;
    public static int intrada_background = 0x7f05003a;
    public static int intrada_launcher_background = 0x7f05003b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 0x7f07005d;
    public static int intrada_logo = 0x7f07005f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int asset_statements = 0x7f0d001d;
  }

  public static final class style {
    private style() {}

    public static int IntradaLaunchTheme = 0x7f0e00a1;
    public static int IntradaTheme = 0x7f0e00a2;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f100001;
  }
}
