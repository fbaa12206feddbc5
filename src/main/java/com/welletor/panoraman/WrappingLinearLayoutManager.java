/*
 * A LinearLayoutManager that sizes the RecyclerView to fit its content when the parent does not
 * fix a dimension. onMeasure measures every adapter item through measureChild. It sums the sizes
 * along the layout's axis and takes the size on the other axis from the first item. Automatic
 * measuring is turned off so that this onMeasure is the one used.
 */
package com.welletor.panoraman;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrappingLinearLayoutManager extends LinearLayoutManager {

    /**
     * Reused output buffer, with width at index 0 and height at index 1; each measureChild call
     * overwrites it.
     */
    private int[] measureResults = new int[2];

    // Measures one item and stores its width and height, margins included, in result.
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] result) {
        View child = recycler.getViewForPosition(position);
        if (child.getVisibility() == View.GONE) {
            result[0] = 0;
            result[1] = 0;
            return;
        }
        // This first measure makes the layout manager compute the child's decoration insets, which
        // the specs below then subtract.
        super.measureChild(child,0,0);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child
                .getLayoutParams();

        child.measure(ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft()+getPaddingRight()+getLeftDecorationWidth(child)+getRightDecorationWidth(child),
                lp.width),
                ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop()+getPaddingBottom()+getTopDecorationHeight(child)+getBottomDecorationHeight(child),
                        lp.height));
        result[0] = getDecoratedMeasuredWidth(child) + lp.leftMargin
                + lp.rightMargin;
        result[1] = getDecoratedMeasuredHeight(child) + lp.bottomMargin + lp.topMargin;

        // Hands the view back to the recycler so it can be reused after being measured.
        recycler.recycleView(child);
    }
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                                 int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int height = 0;
        int width = 0;
        // Iterate over children
        for (int i = 0; i < getItemCount(); i++) {
            // Measure each child, getting its size and the max combined sizes
            if (getOrientation() == HORIZONTAL) {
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

        // An EXACTLY spec keeps its given size; AT_MOST and UNSPECIFIED both take the content
        // size. Example: vertical items 40, 60 and 50 high under AT_MOST 120 give a height of 150.
        setMeasuredDimension(widthMode == View.MeasureSpec.EXACTLY ? widthSize : width, heightMode == View.MeasureSpec.EXACTLY ? heightSize : height);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    /**
     * Passes a null context to LinearLayoutManager, and the orientation stays at its default of
     * vertical.
     */
    protected WrappingLinearLayoutManager() {
        super(null);
    }
}
