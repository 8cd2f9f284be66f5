package com.galnorix.player;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int folder = 0x7f040000;

    public static int ic_disc = 0x7f040001;

    public static int ic_folder_open = 0x7f040002;

    public static int ic_forward = 0x7f040003;

    public static int ic_headphones = 0x7f040004;

    public static int ic_lan = 0x7f040005;

    public static int ic_launcher_banner = 0x7f040006;

    public static int ic_launcher_foreground = 0x7f040007;

    public static int ic_menu = 0x7f040008;

    public static int ic_more = 0x7f040009;

    public static int ic_pause = 0x7f04000a;

    public static int ic_play = 0x7f04000b;

    public static int ic_rewind = 0x7f04000c;

    public static int ic_speaker = 0x7f04000d;

    public static int seek_thumb = 0x7f040066;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f0c0000;
  }
}
