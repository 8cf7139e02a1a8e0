/*
 * A thin bar along a poster's bottom edge. Its fill length follows the item's stored watch
 * progress, and its colour is the active profile's.
 */
package fr.meltator.tv;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Minimal progress indicator pinned to a poster's lower edge. */
final class PosterProgress extends View {
    final MainActivity activity;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * In thousandths: 0 hides the bar and 1000 fills it.
     */
    int progress;

    PosterProgress(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setTag("poster-progress");
        setFocusable(false);
        setClickable(false);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(8), Gravity.BOTTOM);
        layout.leftMargin = activity.dp(4);
        layout.rightMargin = activity.dp(4);
        layout.bottomMargin = activity.dp(5);
        setLayoutParams(layout);
        setVisibility(GONE);
    }

    void bind(MainActivity.Item item) {
        progress = WatchProgress.value(activity, item);
        setVisibility(progress > 0 ? VISIBLE : GONE);
        // The label shows progress/10 as a percent, floored at 1, so 437 reads "43 %" and 5 reads
        // "1 %".
        setContentDescription(progress > 0
                ? (item.seriesId.isEmpty() ? "Lecture" : "Épisode en cours") + " · "
                + Math.max(1, progress / 10) + " %" : null);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight(), w = getWidth(), radius = h / 2f;
        paint.setColor(0xE622302B);
        canvas.drawRoundRect(0, 0, w, h, radius, radius, paint);
        // The colour is read on each draw, so a profile switch shows on the next redraw without
        // rebinding.
        paint.setColor(activity.profiles.color(activity.profiles.active));
        canvas.drawRoundRect(0, 0, w * progress / 1000f, h, radius, radius, paint);
    }
}
