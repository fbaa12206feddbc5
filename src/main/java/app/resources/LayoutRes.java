/*
 * Maps layout resource names to int constants, listed alphabetically with ascending values. Like
 * the other resource classes, these are compile-time constants inlined into the classes that read
 * them.
 */
package app.resources;

public final class LayoutRes {
  public static final int action_item_vertical = 0x7f0c001e;
  public static final int notification_action = 0x7f0c0080;
  public static final int notification_action_tombstone = 0x7f0c0081;
  public static final int notification_media_action = 0x7f0c0082;
  public static final int notification_media_cancel_action = 0x7f0c0083;
  /**
   * The four notification_template_big_media variants take consecutive values from 0x7f0c0084 to
   * 0x7f0c0087. Each suffix names its own layout constant rather than modifying a shared value.
   */
  public static final int notification_template_big_media = 0x7f0c0084;
  public static final int notification_template_big_media_custom = 0x7f0c0085;
  public static final int notification_template_big_media_narrow = 0x7f0c0086;
  public static final int notification_template_big_media_narrow_custom = 0x7f0c0087;
  public static final int notification_template_custom_big = 0x7f0c0088;
  public static final int notification_template_icon_group = 0x7f0c0089;
  public static final int notification_template_lines_media = 0x7f0c008a;
  public static final int notification_template_media = 0x7f0c008b;
  public static final int notification_template_media_custom = 0x7f0c008c;
  public static final int notification_template_part_chronometer = 0x7f0c008d;
  public static final int notification_template_part_time = 0x7f0c008e;
  public static final int popup_vertical = 0x7f0c008f;
}
