/*
 * Named int constants for fast-scroll and item-drag sizes. As constant variables they are inlined
 * into each reading class when it is compiled, so a changed value only takes effect once those
 * classes are rebuilt.
 */
package app.recyclerview;

public final class RecyclerViewDimens {
    public static final int fastscroll_default_thickness = 2131165351;
    public static final int fastscroll_margin = 2131165352;
    public static final int fastscroll_minimum_range = 2131165353;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165363;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165364;
    public static final int item_touch_helper_swipe_escape_velocity = 2131165365;
}
