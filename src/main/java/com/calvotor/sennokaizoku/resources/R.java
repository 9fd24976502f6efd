package com.calvotor.sennokaizoku.resources;

public final class R {
  public static final class drawable {
    public static final int mark_icon=0x7F05001B;
    // Private constructor to prevent instantiation.
    private drawable() {}
  }

  // Private constructor to prevent instantiation.
  private R() {}
}
