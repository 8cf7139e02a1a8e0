/*
 * A small pill-shaped label in a poster's top-left corner. It shows a star and the rating of films
 * and series, and is hidden otherwise.
 */
package fr.meltator.tv;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Compact, non-focusable rating badge pinned to a poster's upper edge. */
final class PosterRating extends TextView {
    PosterRating(MainActivity activity) {
        super(activity);
        setTag("poster-rating");
        setTextColor(0xFFFFFFFF);
        // The size is in sp, scaled by the interface scale.
        setTextSize(activity.uiScale() * 12.0f);
        setTypeface(null, Typeface.BOLD);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(4));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xE6111519);
        pill.setCornerRadius(activity.dp(4));
        setBackground(pill);
        // Poster decorations are never focusable or traversable.
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        layout.leftMargin = activity.dp(4);
        layout.topMargin = activity.dp(4);
        setLayoutParams(layout);
        setVisibility(GONE);
    }

    void bind(MainActivity.Item item) {
        // Other kinds, a null item and an unparsed rating all give a value of -1 or below, so the
        // badge is hidden.
        double value = item != null && ("Films".equals(item.kind) || "Séries".equals(item.kind))
                ? CatalogueOrder.rating(item.rating) : -1;
        if (value <= 0) { setText(""); setVisibility(GONE); return; }
        // The value is rounded to one decimal and written with a comma, dropping ",0". For
        // example, 7.46 becomes tenth 75 and shows "★ 7,5", while 8.0 shows "★ 8".
        long tenth = Math.round(value * 10), whole = tenth / 10, decimal = tenth % 10;
        setText("★ " + (decimal == 0 ? String.valueOf(whole) : whole + "," + decimal));
        setVisibility(VISIBLE);
    }
}
