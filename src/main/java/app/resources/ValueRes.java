/*
 * Maps value resource names to int constants, listed alphabetically with ascending values and
 * inlined into reading classes at compile time.
 */
package app.resources;

public final class ValueRes {
  public static final int ce = 0x7f0f0036;
  public static final int empty = 0x7f0f007b;
  public static final int exp = 0x7f0f0082;
  /**
   * exp_auto, exp_locked and exp_locked_start reuse DrawableRes names with different values;
   * exp_auto, for example, is 0x7f0f0083 here and 0x7f080097 there. The owning class must match
   * the resource kind a call expects.
   */
  public static final int exp_auto = 0x7f0f0083;
  public static final int exp_hdr = 0x7f0f0084;
  public static final int exp_locked = 0x7f0f0085;
  public static final int exp_locked_start = 0x7f0f0086;
  public static final int flash_auto = 0x7f0f0091;
  public static final int flash_off = 0x7f0f0092;
  public static final int flash_on = 0x7f0f0093;
  public static final int flash_torch = 0x7f0f0094;
  public static final int status_bar_notification_info_overflow = 0x7f0f017c;
  public static final int wb = 0x7f0f01a1;
  public static final int wb_auto = 0x7f0f01a2;
  public static final int wb_cloudy_daylight = 0x7f0f01a3;
  public static final int wb_daylight = 0x7f0f01a4;
  public static final int wb_fluorescent = 0x7f0f01a5;
  public static final int wb_incandescent = 0x7f0f01a6;
  public static final int wb_locked_start = 0x7f0f01a7;
}
