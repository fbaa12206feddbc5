package com.welletor.panoraman;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Linear layout manager that sizes the RecyclerView to its items unless a dimension is EXACTLY.
 */
public class WrappingLinearLayoutManager extends LinearLayoutManager {

    /**
     * Reused buffer for measureChild: [0] is width, [1] is height, margins included.
     */
    private int[] measureResults = new int[2];

    // Measures one item and stores its width and height, margins included, in result.
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] result) {
        View child = recycler.o(position);
        // GONE items add nothing to either dimension.
        if (child.getVisibility() == View.GONE) {
            result[0] = 0;
            result[1] = 0;
            return;
        }
        super.A0(child,0,0);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child
                .getLayoutParams();

        child.measure(ViewGroup.getChildMeasureSpec(widthSpec, e0()+f0()+Q(child)+T(child),
                lp.width),
                ViewGroup.getChildMeasureSpec(heightSpec, g0()+d0()+U(child)+O(child),
                        lp.height));
        result[0] = S(child) + lp.leftMargin
                + lp.rightMargin;
        result[1] = R(child) + lp.bottomMargin + lp.topMargin;

        recycler.G(child);
    }
    @Override
    public void Z0(RecyclerView.Recycler recycler, RecyclerView.State state,
                                 int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int height = 0;
        int width = 0;
        // Iterate over children
        for (int i = 0; i < Y(); i++) {
            // Measure each child, getting its size and the max combined sizes
            if (l2() == HORIZONTAL) {
                // if horizontal, widths add up and the height comes from the first item
                measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), heightSpec, measureResults);
                width += measureResults[0];
                height = i == 0 ? measureResults[1] : height;
            } else {
                // if vertical, heights add up and the width comes from the first item
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), measureResults);
                height += measureResults[1];
                width = i == 0 ? measureResults[0] : width;
            }
        }

        // EXACTLY keeps the parent's size. AT_MOST and UNSPECIFIED use the summed content without
        // clamping: vertical items of 40, 50 and 60 px give 150 px even under AT_MOST 100.
        B1(widthMode == View.MeasureSpec.EXACTLY ? widthSize : width, heightMode == View.MeasureSpec.EXACTLY ? heightSize : height);
    }

    @Override
    public boolean l() {
        return false;
    }

    protected WrappingLinearLayoutManager() {
        super(null);
    }
}
