/*
 * Holds child widgets in a growable array that ignores the group itself and null. The array
 * doubles when it is full, reset() empties it, and visit() does nothing.
 */
package app.constraint;

import java.util.Arrays;

public class WidgetGroup extends ConstraintWidget implements GroupContainer {

    public ConstraintWidget[] children = new ConstraintWidget[4];

    public int childCount = 0;

    @Override
    public void reset() {
        childCount = 0;
        Arrays.fill(children, null);
    }

    @Override
    public void add(ConstraintWidget widget) {
        if (widget == this)
            return;
        if (widget == null)
            return;
        // Capacity starts at 4 and grows to 8, then 16, and so on.
        if (childCount + 1 > children.length) {
            children = Arrays.copyOf(children, children.length * 2);
        }
        children[childCount] = widget;
        childCount += 1;
    }

    @Override
    public void visit(LayoutVisitor visitor) {
    }
}
