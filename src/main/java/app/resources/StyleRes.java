/*
 * Maps style resource names to int constants, listed alphabetically with ascending values and
 * compiled into readers as constants.
 */
package app.resources;

public final class StyleRes {
  /**
   * Animations and its underscore-extended names are thirteen independent constants with
   * consecutive values from 0x7f100008 to 0x7f100014. A longer name takes no part of its value
   * from its prefix.
   */
  public static final int Animations = 0x7f100008;
  public static final int Animations_PopDownMenu = 0x7f100009;
  public static final int Animations_PopDownMenu_Center = 0x7f10000a;
  public static final int Animations_PopDownMenu_Left = 0x7f10000b;
  public static final int Animations_PopDownMenu_Reflect = 0x7f10000c;
  public static final int Animations_PopDownMenu_Right = 0x7f10000d;
  public static final int Animations_PopUpMenu = 0x7f10000e;
  public static final int Animations_PopUpMenu_Center = 0x7f10000f;
  public static final int Animations_PopUpMenu_Left = 0x7f100010;
  public static final int Animations_PopUpMenu_Reflect = 0x7f100011;
  public static final int Animations_PopUpMenu_Right = 0x7f100012;
  public static final int Animations_showhide = 0x7f100013;
  public static final int Animations_showhide2 = 0x7f100014;
  /**
   * The ten TextAppearance_Compat_Notification entries take consecutive values from 0x7f1001c0
   * through 0x7f1001c9.
   */
  public static final int TextAppearance_Compat_Notification = 0x7f1001c0;
  public static final int TextAppearance_Compat_Notification_Info = 0x7f1001c1;
  public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f1001c2;
  public static final int TextAppearance_Compat_Notification_Line2 = 0x7f1001c3;
  public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f1001c4;
  public static final int TextAppearance_Compat_Notification_Media = 0x7f1001c5;
  public static final int TextAppearance_Compat_Notification_Time = 0x7f1001c6;
  public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f1001c7;
  public static final int TextAppearance_Compat_Notification_Title = 0x7f1001c8;
  public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f1001c9;
  /**
   * The two Widget_Compat entries sit next to each other at 0x7f10031f and 0x7f100320.
   * Widget_Support_CoordinatorLayout stands apart at 0x7f100431, the largest value in this class.
   */
  public static final int Widget_Compat_NotificationActionContainer = 0x7f10031f;
  public static final int Widget_Compat_NotificationActionText = 0x7f100320;
  public static final int Widget_Support_CoordinatorLayout = 0x7f100431;
}
