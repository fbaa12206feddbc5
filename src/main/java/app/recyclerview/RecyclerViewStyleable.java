/*
 * Pairs one int array with index constants into it: each RecyclerView_* index picks an entry of
 * RecyclerView. For example, RecyclerView_fastScrollEnabled = 3 selects the fourth value,
 * 2130968987, which equals RecyclerViewAttrs.fastScrollEnabled.
 */
package app.recyclerview;

public final class RecyclerViewStyleable {
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    /**
     * Positions 3 to 11 hold the same values as the matching RecyclerViewAttrs constants, in the
     * same order, while recyclerViewStyle has no entry. Reordering or inserting entries would make
     * the index constants point at the wrong values.
     */
    public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130969130, 2130969378, 2130969420, 2130969426};
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
}
