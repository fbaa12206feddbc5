/*
 * Named int constants for coordinator-layout, font-loading and status-bar attribute names. The
 * values rise in the same order as the names sort alphabetically, from alpha, the lowest, to
 * ttcIndex, the highest. Being constant variables, they are copied into each reading class when it
 * is compiled.
 */
package app.res;

public final class AttrIds {
    public static final int alpha = 2130968618;
    public static final int coordinatorLayoutStyle = 2130968858;
    public static final int font = 2130969022;
    public static final int fontProviderAuthority = 2130969024;
    public static final int fontProviderCerts = 2130969025;
    public static final int fontProviderFetchStrategy = 2130969026;
    public static final int fontProviderFetchTimeout = 2130969027;
    public static final int fontProviderPackage = 2130969028;
    public static final int fontProviderQuery = 2130969029;
    public static final int fontStyle = 2130969031;
    public static final int fontVariationSettings = 2130969032;
    public static final int fontWeight = 2130969033;
    public static final int keylines = 2130969116;
    public static final int layout_anchor = 2130969131;
    public static final int layout_anchorGravity = 2130969132;
    public static final int layout_behavior = 2130969133;
    public static final int layout_dodgeInsetEdges = 2130969178;
    public static final int layout_insetEdge = 2130969187;
    public static final int layout_keyline = 2130969188;
    public static final int statusBarBackground = 2130969439;
    public static final int ttcIndex = 2130969609;
}
