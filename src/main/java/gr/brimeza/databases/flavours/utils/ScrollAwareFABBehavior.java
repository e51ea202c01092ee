package gr.brimeza.databases.flavours.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

/**
 * A class extending {@link CoordinatorLayout.Behavior} used to provide the corresponding behavior to the {@link FloatingActionButton}
 * (as in the default {@link FloatingActionButton} behavior with some extra bonuses).
 */
public class ScrollAwareFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {
    /**
     * This two-argument constructor lets the behavior be declared in an XML layout.
     * CoordinatorLayout instantiates it from the layout attributes through this signature.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attributeSet) {}


    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child,
                               @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        /*
         * dyConsumed will normally be greater than 0 when the animation should be displayed, except
         * when on the top of the contents or at the bottom of the contents. The second and third
         * conditions are required to determine whether the animation should be displayed in these
         * edge cases or not.
        */
        if (dyConsumed > 0 || (!target.canScrollVertically(-1) && dyConsumed == 0 && dyUnconsumed > 50)) {
            // User scrolled down
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    // Replaces the final state with INVISIBLE. CoordinatorLayout skips GONE
                    // children when dispatching nested scrolls, so a GONE button would never get
                    // the scroll-up event to reappear.
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 || (!target.canScrollVertically(-1) && dyUnconsumed < -50)) {
            // User scrolled up
            child.show();
            // Undoes the INVISIBLE set when hiding, so the button is really shown.
            child.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency) {
        // Only a Snackbar's layout triggers onDependentViewChanged for the button.
        return dependency instanceof Snackbar.SnackbarLayout;
    }


    // Used to make the FAB slide so as to allow the SnackBar to be displayed
    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency) {
        /*
         * Only the FAB's vertical axis (Y) is affected, not the horizontal one (X).
         */
        float fabTranslationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());

        // For example, a 144 px Snackbar sliding in from translationY 144 to 0 moves the button
        // from 0 to -144. min(0, …) keeps the button from ever moving below its resting place.
        child.setTranslationY(fabTranslationY);

        return true;
    }

    // A Snackbar swiped away is removed without sliding back down, so the button goes back to its
    // resting place here.
    @Override
    public void onDependentViewRemoved(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency) {
        child.setTranslationY(0);
    }


    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Non-vertical scrolls are declined, so onNestedScroll is only called for vertical ones.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
