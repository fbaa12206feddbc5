/*
 * Maps id resource names to int constants for calls that expect an id resource. As in the other
 * resource classes here, names are alphabetical, values rise with them and no two fields share a
 * value. The values are compile-time constants copied into the classes that read them.
 */
package app.resources;

public final class IdRes {
  public static final int action0 = 0x7f090030;
  public static final int action_container = 0x7f090038;
  public static final int action_divider = 0x7f09003a;
  public static final int action_image = 0x7f09003b;
  public static final int action_text = 0x7f090042;
  public static final int actions = 0x7f090043;
  /**
   * arrow_down and arrow_up share their names with DrawableRes fields but hold different values
   * (0x7f09005d here, 0x7f080057 there). The class qualifier therefore decides which resource a
   * call receives.
   */
  public static final int arrow_down = 0x7f09005d;
  public static final int arrow_up = 0x7f09005e;
  public static final int async = 0x7f090060;
  public static final int blocking = 0x7f090069;
  public static final int bottom = 0x7f09006b;
  public static final int cancel_action = 0x7f09008c;
  public static final int chronometer = 0x7f09009c;
  public static final int end = 0x7f090110;
  public static final int end_padder = 0x7f090112;
  public static final int forever = 0x7f090128;
  public static final int icon = 0x7f090145;
  public static final int icon_group = 0x7f090146;
  public static final int info = 0x7f09017a;
  public static final int italic = 0x7f09017e;
  public static final int iv_radio = 0x7f090184;
  public static final int left = 0x7f090189;
  /**
   * line1 and line3 hold adjacent values, 0x7f09018c and 0x7f09018d, so the digits in these names
   * say nothing about how the ids are spaced.
   */
  public static final int line1 = 0x7f09018c;
  public static final int line3 = 0x7f09018d;
  public static final int media_actions = 0x7f0901c5;
  public static final int none = 0x7f0901f9;
  public static final int normal = 0x7f0901fa;
  public static final int notification_background = 0x7f0901fb;
  public static final int notification_main_column = 0x7f0901fc;
  public static final int notification_main_column_container = 0x7f0901fd;
  public static final int right = 0x7f090235;
  public static final int right_icon = 0x7f090237;
  public static final int right_side = 0x7f090238;
  public static final int scroller = 0x7f090249;
  public static final int start = 0x7f09027d;
  public static final int status_bar_latest_event_content = 0x7f090283;
  public static final int tag_transition_group = 0x7f0902a7;
  public static final int tag_unhandled_key_event_manager = 0x7f0902a8;
  public static final int tag_unhandled_key_listeners = 0x7f0902a9;
  /**
   * text and text2 are separate ids, 0x7f0902b0 and 0x7f0902b1; the trailing 2 is part of the
   * name, not an index added to text.
   */
  public static final int text = 0x7f0902b0;
  public static final int text2 = 0x7f0902b1;
  public static final int time = 0x7f090305;
  public static final int title = 0x7f090306;
  public static final int title_mine = 0x7f090308;
  public static final int top = 0x7f09030b;
  public static final int tracks = 0x7f09030e;
}
