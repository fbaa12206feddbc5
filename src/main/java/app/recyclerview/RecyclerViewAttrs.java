/*
 * Named int constants, one per RecyclerView-related attribute name. Because each is a static final
 * int with a constant initializer, its value is copied into every class that reads it at compile
 * time, so changing a value means rebuilding those readers.
 */
package app.recyclerview;

public final class RecyclerViewAttrs {
    public static final int fastScrollEnabled = 2130968987;
    public static final int fastScrollHorizontalThumbDrawable = 2130968988;
    public static final int fastScrollHorizontalTrackDrawable = 2130968989;
    public static final int fastScrollVerticalThumbDrawable = 2130968990;
    public static final int fastScrollVerticalTrackDrawable = 2130968991;
    public static final int layoutManager = 2130969130;
    public static final int recyclerViewStyle = 2130969373;
    public static final int reverseLayout = 2130969378;
    public static final int spanCount = 2130969420;
    public static final int stackFromEnd = 2130969426;
}
