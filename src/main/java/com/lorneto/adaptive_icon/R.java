package com.lorneto.adaptive_icon;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int ic_launcher_background = 0x7f03000b;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher = 0x7f050016;

    public static final int ic_launcher_foreground = 0x7f050017;

    public static final int ic_launcher_round = 0x7f050018;
  }
}
