/*
 * Maps color resource names to int constants. Being static final ints, each value is copied into
 * every class that reads it at compile time, so a changed value takes effect only once those
 * readers are recompiled.
 */
package app.resources;

public final class ColorRes {
  public static final int color_black = 0x7f060037;
  public static final int color_textviewinfo = 0x7f06003b;
  public static final int color_toast_background = 0x7f06003c;
  public static final int color_wb_button = 0x7f06003d;
  public static final int color_wb_button_touched = 0x7f06003e;
  public static final int notification_action_color_filter = 0x7f060256;
  public static final int notification_icon_bg_color = 0x7f060257;
  public static final int notification_material_background_media_default_color = 0x7f060258;
  public static final int primary_text_default_material_dark = 0x7f06025d;
  public static final int ripple_material_light = 0x7f060263;
  public static final int secondary_text_default_material_dark = 0x7f060264;
  public static final int secondary_text_default_material_light = 0x7f060265;
}
