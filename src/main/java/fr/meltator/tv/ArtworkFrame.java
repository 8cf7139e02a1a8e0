/*
 * Rounded frame around a card's art. It follows the focus of the card it tracks: a focused or
 * selected card gets an accent border, so the remote's position shows on posters and logos.
 */
package fr.meltator.tv;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

final class ArtworkFrame extends FrameLayout {
    final MainActivity activity;
    final GradientDrawable border = new GradientDrawable();
    View card;
    final ViewTreeObserver.OnGlobalFocusChangeListener focus = (before, after) -> updateFocus();

    ArtworkFrame(MainActivity activity) {
        super(activity);
        this.activity = activity;
        GradientDrawable fill = new GradientDrawable(); fill.setColor(activity.PANEL); fill.setCornerRadius(activity.dp(8));
        setBackground(fill);
        border.setCornerRadius(activity.dp(8));
        setClipToOutline(true);
    }

    void track(View card) { this.card = card; updateFocus(); }

    void updateFocus() {
        boolean on = card != null && (card.hasFocus() || card.isSelected());
        border.setStroke(activity.dp(3), on ? activity.ACCENT : 0);
        setForeground(on ? border : null);
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); getViewTreeObserver().addOnGlobalFocusChangeListener(focus); }

    @Override protected void onDetachedFromWindow() { getViewTreeObserver().removeOnGlobalFocusChangeListener(focus); super.onDetachedFromWindow(); }
}
