/*
 * Maps drawable resource names to int constants for calls that expect a drawable resource id.
 * Names run in alphabetical order and values ascend with them, with gaps. An entry added by name
 * therefore needs an unused value between its neighbours. Being static final ints, the values are
 * copied into reading classes at compile time.
 */
package app.resources;

public final class DrawableRes {
  public static final int action_item_btn = 0x7f080055;
  public static final int action_item_selected = 0x7f080056;
  public static final int arrow_down = 0x7f080057;
  public static final int arrow_up = 0x7f080058;
  /**
   * The fifteen ce_ entries take consecutive values from 0x7f080068 to 0x7f080076; color_effect
   * below is a separate constant outside this run.
   */
  public static final int ce_aqua = 0x7f080068;
  public static final int ce_blackboard = 0x7f080069;
  public static final int ce_mono = 0x7f08006a;
  public static final int ce_negative = 0x7f08006b;
  public static final int ce_none = 0x7f08006c;
  public static final int ce_point_blue = 0x7f08006d;
  public static final int ce_point_green = 0x7f08006e;
  public static final int ce_point_red_yellow = 0x7f08006f;
  public static final int ce_posterize = 0x7f080070;
  public static final int ce_sepia = 0x7f080071;
  public static final int ce_solarize = 0x7f080072;
  public static final int ce_vintage_cold = 0x7f080073;
  public static final int ce_vintage_warm = 0x7f080074;
  public static final int ce_washed = 0x7f080075;
  public static final int ce_whiteboard = 0x7f080076;
  public static final int color_effect = 0x7f080079;
  /**
   * The exp_ drawables here and the small_exp_ ones below are distinct entries with their own
   * values; for example, exp_auto is 0x7f080097 while small_exp_auto is 0x7f0800fd.
   */
  public static final int exp_auto = 0x7f080097;
  public static final int exp_locked = 0x7f080098;
  public static final int exp_locked_start = 0x7f080099;
  public static final int flash_off = 0x7f08009f;
  public static final int flash_on = 0x7f0800a0;
  public static final int flash_torch = 0x7f0800a1;
  public static final int gallery = 0x7f0800a2;
  public static final int hd_off = 0x7f0800a6;
  public static final int hd_on = 0x7f0800a7;
  public static final int hdr_off = 0x7f0800a8;
  public static final int hdr_on = 0x7f0800a9;
  public static final int no_image = 0x7f0800e6;
  /**
   * The notification_ entries and notify_panel_notification_icon_bg form one consecutive run from
   * 0x7f0800e7 to 0x7f0800f2, directly after no_image.
   */
  public static final int notification_action_background = 0x7f0800e7;
  public static final int notification_bg = 0x7f0800e8;
  public static final int notification_bg_low = 0x7f0800e9;
  public static final int notification_bg_low_normal = 0x7f0800ea;
  public static final int notification_bg_low_pressed = 0x7f0800eb;
  public static final int notification_bg_normal = 0x7f0800ec;
  public static final int notification_bg_normal_pressed = 0x7f0800ed;
  public static final int notification_icon_background = 0x7f0800ee;
  public static final int notification_template_icon_bg = 0x7f0800ef;
  public static final int notification_template_icon_low_bg = 0x7f0800f0;
  public static final int notification_tile_bg = 0x7f0800f1;
  public static final int notify_panel_notification_icon_bg = 0x7f0800f2;
  public static final int popup = 0x7f0800f5;
  public static final int rear_front = 0x7f0800f9;
  public static final int small_exp_auto = 0x7f0800fd;
  public static final int small_exp_hdr = 0x7f0800fe;
  public static final int small_exp_locked = 0x7f0800ff;
  public static final int small_exp_locked_start = 0x7f080100;
  public static final int small_wb_auto = 0x7f080101;
  public static final int small_wb_cloudy = 0x7f080102;
  public static final int small_wb_daylight = 0x7f080103;
  public static final int small_wb_fluorescent = 0x7f080104;
  public static final int small_wb_fluprescent = 0x7f080105;
  public static final int small_wb_incandescent = 0x7f080106;
  public static final int small_wb_locked = 0x7f080107;
  public static final int wb_auto = 0x7f080111;
  public static final int wb_cloudy = 0x7f080112;
  public static final int wb_daylight = 0x7f080113;
  /**
   * wb_fluorescent and wb_fluprescent are two constants with adjacent values, 0x7f080114 and
   * 0x7f080115, not one name spelled two ways. The small_wb_ pair above follows the same pattern
   * with 0x7f080104 and 0x7f080105.
   */
  public static final int wb_fluorescent = 0x7f080114;
  public static final int wb_fluprescent = 0x7f080115;
  public static final int wb_incandescent = 0x7f080116;
  public static final int wb_locked = 0x7f080117;
}
