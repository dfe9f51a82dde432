package net.sybevio.mobile;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040007;
    public static int td_monogram = 0x7f040015;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {
    }
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;

    private color() {
    }
  }
}
