/*
 * Builds a ConstraintSet copied from a view's ConstraintLayout parent, with some of that view's
 * constraints removed. Nothing is applied: the caller adds the new connections and applies the set
 * itself.
 */
package common.constraint;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * Starts a new set of constraints for a view inside its ConstraintLayout.
 */
public final class ConstraintSetBuilder {

    private ConstraintSetBuilder() {
    }

    /**
     * The constraints of the view's parent, with the view's own constraints cleared on the given
     * side (ConstraintSet.LEFT, TOP...) or, for 0, on every side, so that a recycled view only
     * keeps the sides that are set next.
     */
    public static ConstraintSet constraintsFor(View view, int side) {
        ConstraintSet set = new ConstraintSet();
        // The cast throws a ClassCastException when the parent is not a ConstraintLayout, and the
        // clears below target the view by its id.
        set.clone((ConstraintLayout) view.getParent());
        if (side == 0) {
            set.clear(view.getId());
        } else {
            set.clear(view.getId(), side);
        }
        return set;
    }
}
