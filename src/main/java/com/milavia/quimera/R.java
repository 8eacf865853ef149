package com.milavia.quimera;

@SuppressWarnings("all")
public final class R {
  private R() { }

  public static final class layout {
    public static final int component_btn = 0x7f0c002f;

    private layout() { }
  }

  public static final class id {
    public static final int btnQuimera = 0x7f0900b5;

    private id() { }
  }
}
