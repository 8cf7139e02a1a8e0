/*
 * Lets the frame take a whole touch sequence from its children at touch-down, so the poster reacts
 * as one unit. Interception is skipped when gridManaged is set or when the touch lands inside a
 * visible independentAction view.
 */
package fr.meltator.tv;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

final class PosterTouchFrame extends FrameLayout {
    boolean gridManaged;
    View independentAction;

    PosterTouchFrame(Context context) { super(context); }

    // Intercepts a touch-down unless it lands on the visible independent action view.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a down event decides; intercepting it sends the rest of the gesture to this frame.
        if (gridManaged || event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
        View action = independentAction;
        return action == null || action.getVisibility() != View.VISIBLE
                || event.getX() < action.getLeft() || event.getX() >= action.getRight()
                || event.getY() < action.getTop() || event.getY() >= action.getBottom();
    }
}
