/*
 * Walks a chain of widgets linked end to end along one orientation and gathers its measurements in
 * a single pass. build() starts at root and follows each widget's end anchor to the next widget,
 * but only while that widget's start anchor points back. On the way it links visible widgets and
 * match-constraint widgets into per-orientation lists and sums sizes, margins and weights. run()
 * calls build() at most once per instance, and the results are left in the fields.
 */
package app.constraint;

import java.util.ArrayList;

public class ChainSolver {
    protected ConstraintWidget firstWidget;

    protected ConstraintWidget lastWidget;

    protected ConstraintWidget lastMatched;

    protected ConstraintWidget headWidget;

    protected ConstraintWidget firstMatch;

    protected ConstraintWidget lastMatch;

    protected ArrayList<ConstraintWidget> matchChain;

    /**
     * Counts every widget walked, gone ones included.
     */
    protected int loopCount;

    /**
     * Counts match-constraint widgets whose resolved default is 0, 2 or 3, whether or not they are
     * matchable.
     */
    protected int matchCount;

    int visibleCount;


    /**
     * Adds fixed lengths of visible non-match widgets and all their margins, then subtracts the
     * outer two margins. Example: lengths 100 and 50 with margin 8 on each side give 150 + 32 - 16
     * = 166.
     */
    int totalSize;

    /**
     * Unlike totalSize, this keeps the first widget's start margin and the last widget's end
     * margin.
     */
    int totalMargins;

    /**
     * Adds only weights above zero; zero and negative weights add nothing.
     */
    protected float totalWeight = 0f;


    protected boolean hasNegativeWeight;

    protected boolean hasPositiveWeight;

    /**
     * Set once at the end of build() from the two sign flags.
     */
    protected boolean hasBothWeights;

    private boolean built;
    private boolean isRtl = false;

    protected ConstraintWidget root;

    private int orientation;

    public ChainSolver(ConstraintWidget root, int orientation, boolean isRtl) {
        this.root = root;
        this.orientation = orientation;
        this.isRtl = isRtl;
    }

    private void build() {
        // Anchors come in start/end pairs per orientation, so orientation 0 uses indices 0 and 1
        // and orientation 1 uses 2 and 3.
        int anchorIndex = orientation * 2;
        ConstraintWidget current = root;
        boolean finished = false;
        ConstraintWidget previous = root;
        ConstraintWidget next = null;
        while (!finished) {
            ++loopCount;
            // Clears the links left by any earlier pass before they are set again below.
            current.nextVisibleWidget[orientation] = null;
            current.nextChainWidget[orientation] = null;
            // 8 marks a gone widget
            if (current.getVisibility() != 8) {
                // Gone widgets skip this whole block, so they add to no count, size or weight, but
                // the walk still passes through them.
                visibleCount++;
                if (current.getDimensionBehavior(orientation) != ConstraintWidget.DimensionBehavior.MATCH_CONSTRAINT) {
                    totalSize += current.getLength(orientation);
                }
                totalSize += current.anchors[anchorIndex].getMargin();
                totalSize += current.anchors[anchorIndex + 1].getMargin();
                totalMargins += current.anchors[anchorIndex].getMargin();
                totalMargins += current.anchors[anchorIndex + 1].getMargin();
                if (firstWidget == null) {
                    firstWidget = current;
                }
                lastWidget = current;
                if (current.dimensionBehaviors[orientation] == ConstraintWidget.DimensionBehavior.MATCH_CONSTRAINT) {
                    // Only these resolved defaults join the match list. The matchable ones (0 or
                    // 3) also go into matchChain, where a weight of zero sets the positive flag.
                    if (current.resolvedMatchDefault[orientation] == 0 || current.resolvedMatchDefault[orientation] == 3
                            || current.resolvedMatchDefault[orientation] == 2) {
                        matchCount++;
                        float weight = current.weights[orientation];
                        if (weight > 0) {
                            totalWeight += current.weights[orientation];
                        }
                        if (isMatchable(current, orientation)) {
                            if (weight < 0) {
                                hasNegativeWeight = true;
                            } else {
                                hasPositiveWeight = true;
                            }
                            if (matchChain == null) {
                                matchChain = new ArrayList<>();
                            }
                            matchChain.add(current);
                        }
                        if (firstMatch == null) {
                            firstMatch = current;
                        }
                        // Chains each match widget to the one before it, so the list can be
                        // followed forward from firstMatch.
                        if (lastMatch != null) {
                            lastMatch.nextChainWidget[orientation] = current;
                        }

                        lastMatch = current;
                    }
                    if (orientation == 0) {
                        if (current.matchDefaultWidth == 0 && current.matchMinWidth == 0) {
                            int maxWidth = current.matchMaxWidth;
                        }
                    } else {
                        if (current.matchDefaultHeight == 0 && current.matchMinHeight == 0) {
                            int maxHeight = current.matchMaxHeight;
                        }
                    }
                }
            }
            // On the first pass previous and current are both root, so this check avoids linking
            // root to itself.
            if (previous != current) {
                previous.nextVisibleWidget[orientation] = current;
            }
            // the chain continues only while the next widget links back to the current one
            ConstraintAnchor targetAnchor = current.anchors[anchorIndex + 1].target;
            if (targetAnchor != null) {
                ConstraintWidget targetWidget = targetAnchor.owner;
                if (targetWidget.anchors[anchorIndex].target != null
                        && targetWidget.anchors[anchorIndex].target.owner == current) {
                    next = targetWidget;
                } else {
                    next = null;
                }
            } else {
                next = null;
            }
            // At the end of the chain current is kept as next, so after the loop current is the
            // last widget walked.
            if (next == null) {
                next = current;
                finished = true;
            }
            previous = current;
            current = next;
        }
        if (firstWidget != null) {
            totalSize -= firstWidget.anchors[anchorIndex].getMargin();
        }
        if (lastWidget != null) {
            totalSize -= lastWidget.anchors[anchorIndex + 1].getMargin();
        }
        lastMatched = current;
        // A right-to-left horizontal chain takes its far end as head; every other case uses root.
        if (orientation == 0 && isRtl) {
            headWidget = current;
        } else {
            headWidget = root;
        }
        hasBothWeights = hasPositiveWeight && hasNegativeWeight;
    }

    private static boolean isMatchable(ConstraintWidget widget,
                                       int orientation) {
        // Stricter than the test in build(): resolved default 2 counts toward matchCount there but
        // is not matchable here.
        return widget.getVisibility() != 8
                && widget.dimensionBehaviors[orientation] == ConstraintWidget.DimensionBehavior.MATCH_CONSTRAINT
                && (widget.resolvedMatchDefault[orientation] == 0 || widget.resolvedMatchDefault[orientation] == 3);
    }

    public void run() {
        // The built flag makes repeated calls leave the accumulated sums unchanged.
        if (!built)
            build();
        built = true;
    }


}
