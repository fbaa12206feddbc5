/*
 * Named int constants for notification text appearances and compat widget styles. The values rise
 * in the same order as the names sort, and they are inlined into readers at compile time like the
 * other constant tables.
 */
package app.res;

public final class StyleIds {
    public static final int TextAppearance_Compat_Notification = 2131755456;
    public static final int TextAppearance_Compat_Notification_Info = 2131755457;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131755459;
    public static final int TextAppearance_Compat_Notification_Time = 2131755462;
    public static final int TextAppearance_Compat_Notification_Title = 2131755464;
    public static final int Widget_Compat_NotificationActionContainer = 2131755807;
    public static final int Widget_Compat_NotificationActionText = 2131755808;
    public static final int Widget_Support_CoordinatorLayout = 2131756081;
}
