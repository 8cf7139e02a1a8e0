/*
 * Draws a full-screen background whose pattern comes from the profile's "interfacePattern"
 * setting: a backdrop drawable, a grid, four curves or a star field laid over it. When built for
 * the intro, it also paints a dark base, an animated wordmark, a title and status lines. While
 * shown, it asks for another frame every 33 ms. One Paint serves every step, so each step sets the
 * style, colour, width, typeface and alignment it needs.
 */
package fr.meltator.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/** Intro screen with the animated wordmark, and the profile's backdrop pattern. */
class PersonalStyle extends View {
    final MainActivity activity;
    final boolean intro;
    final BrandSurface backdrop;
    final Bitmap logo;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The wordmark's animation clock starts here, so a new view restarts the animation from zero.
     */
    final long animationStart = SystemClock.uptimeMillis();

    PersonalStyle(Context ctx, boolean intro) {
        super(ctx);
        activity = (MainActivity) ctx;
        this.intro = intro;
        backdrop = new BrandSurface(activity);
        // The wordmark logo is only looked up for the intro. Identifier 0 means no such drawable,
        // which leaves logo null and makes drawWordmark draw a plain "S" instead.
        int resource = intro ? activity.getResources().getIdentifier("startup_s",
                "drawable", activity.getPackageName()) : 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the bitmap at its own pixel size, so the crop
        // fractions in drawWordmark apply to the source pixels.
        options.inScaled = false;
        logo = resource == 0 ? null : BitmapFactory.decodeResource(
                activity.getResources(), resource, options);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (intro) canvas.drawColor(0xFF020405);
        float screenWidth = getWidth(), screenHeight = getHeight();
        String pattern = activity.profilePrefs().getString("interfacePattern", "signal");
        backdrop.setBounds(0, 0, (int) screenWidth, (int) screenHeight);
        // The intro always draws the backdrop. Outside the intro, only "signal" uses it, and every
        // other pattern starts from the flat BG colour before its lines or dots go on top.
        if (intro || pattern.equals("signal")) backdrop.draw(canvas); else canvas.drawColor(activity.BG);
        paint.setStyle(Paint.Style.STROKE);
        // Reset on every frame, because drawWordmark leaves a different stroke width and the
        // STROKE style behind.
        paint.setStrokeWidth(activity.dp(1));
        paint.setColor(activity.tint(0x1439FF88));
        if (pattern.equals("grid")) {
            // Lines start at 0 and repeat every 50 dp, so a width that isn't a multiple of 50 dp
            // leaves a narrower last cell.
            for (float x = 0; x < screenWidth; x += activity.dp(50)) canvas.drawLine(x, 0, x, screenHeight, paint);
            for (float y = 0; y < screenHeight; y += activity.dp(50)) canvas.drawLine(0, y, screenWidth, y, paint);
        }
        if (pattern.equals("waves")) {
            for (int wave = 0; wave < 4; wave++) {
                Path path = new Path();
                // The baselines fall at 40%, 53%, 66% and 79% of the height. All four curves share
                // the same control points and differ only at their ends.
                float baseline = screenHeight * (0.40f + wave * 0.13f);
                path.moveTo(0, baseline);
                path.cubicTo(screenWidth * 0.25f, screenHeight * 0.10f, screenWidth * 0.65f,
                        screenHeight * 0.95f, screenWidth, baseline - screenHeight * 0.10f);
                canvas.drawPath(path, paint);
            }
        }
        if (pattern.equals("stars")) {
            paint.setStyle(Paint.Style.FILL);
            // A fixed seed yields the same 80 positions on every frame, so the stars stay still
            // across redraws and only scale with the view size.
            Random stars = new Random(93);
            for (int i = 0; i < 80; i++)
                canvas.drawCircle(stars.nextFloat() * screenWidth, stars.nextFloat() * screenHeight,
                        activity.dp(1), paint);
        }
        // The backdrop view stops here and never schedules a redraw.
        if (!intro) return;
        // For example, at 1920×1080 the height is min(266.7, 302.4) = 266.7 px, with its baseline
        // at 561.6 px.
        float centre = screenHeight * 0.52f, iconHeight = Math.min(screenWidth / 7.2f, screenHeight * 0.28f);
        drawWordmark(canvas, screenWidth, centre, iconHeight);
        // drawWordmark leaves the paint in STROKE style with LEFT alignment, so both are set again
        // before the centred text.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        paint.setTextSize(screenHeight * 0.085f);
        paint.setColor(0xFFAAFFD2);
        canvas.drawText("IPTV", screenWidth / 2, screenHeight * 0.67f, paint);
        paint.setColor(activity.MUTED);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(Math.min(screenWidth * 0.027f, screenHeight * 0.027f));
        canvas.drawText(activity.introConnecting ? "CHARGEMENT DE TA BIBLIOTHÈQUE…" : "TON UNIVERS. TON ÉCRAN.",
                screenWidth / 2, screenHeight * 0.79f, paint);
        if (activity.introConnecting && activity.loading) {
            paint.setTextSize(Math.min(screenWidth * 0.021f, screenHeight * 0.025f));
            paint.setColor(0xFFC7DFD1);
            canvas.drawText(activity.loadStage, screenWidth / 2, screenHeight * 0.85f, paint);
            paint.setTextSize(Math.min(screenWidth * 0.018f, screenHeight * 0.021f));
            // Compared with elapsedRealtime, so loadStarted must come from that clock. The clamp
            // keeps the count from going below 0.
            long seconds = Math.max(0, (SystemClock.elapsedRealtime() - activity.loadStarted) / 1000);
            canvas.drawText(seconds + " s · Retour : annuler le chargement",
                    screenWidth / 2, screenHeight * 0.90f, paint);
        }
        paint.setTextSize(Math.min(screenWidth * 0.018f, screenHeight * 0.023f));
        paint.setColor(activity.MUTED);
        canvas.drawText("SoothesIPTV " + StartupDiagnostic.version(activity) + " · ☰ Diagnostic",
                screenWidth / 2, screenHeight * 0.96f, paint);
        // Keeps roughly 30 frames per second going only while the view and its window are visible,
        // so a hidden intro stops redrawing.
        if (isShown() && getWindowVisibility() == View.VISIBLE) postInvalidateDelayed(33);
    }

    void drawWordmark(Canvas c, float sw, float ty, float size) {
        // Seconds since construction. It drives the bobbing of the two discs.
        float t = (SystemClock.uptimeMillis() - animationStart) / 1000f;
        paint.setTextAlign(Paint.Align.LEFT); paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        paint.setTextSize(size); paint.setStyle(Paint.Style.FILL);
        float logoSize = size * 0.72f, gap = size * 0.06f;
        float sLen = paint.measureText("S");
        float totalLen = sLen + logoSize*2 + gap*2 + paint.measureText("thes");
        // The row is measured as S, gap, disc, gap, disc, then "thes", and centred. Each disc and
        // gap are 72% and 6% of the text size.
        float x = (sw - totalLen) / 2;
        paint.setColor(0xFFF2FFF6); paint.clearShadowLayer();
        if (logo != null) {
            // Crops the bitmap to its inner part and stretches it into a box as wide as a text
            // "S", from 0.74 size above the baseline to 0.02 below it.
            Rect src = new Rect((int)(logo.getWidth()*0.15f), (int)(logo.getHeight()*0.085f),
                    (int)(logo.getWidth()*0.76f), (int)(logo.getHeight()*0.90f));
            c.drawBitmap(logo, src, new RectF(x, ty - size*0.74f, x + sLen, ty + size*0.02f), paint);
        } else c.drawText("S", x, ty, paint);
        x += sLen; c.drawText("thes", x + logoSize*2 + gap*2, ty, paint); paint.clearShadowLayer();
        for (int i = 0; i < 2; i++) {
            // x now sits just after the S. For example, with size 100, disc 0 is centred at x+42
            // and disc 1 at x+120.
            float cx = x + gap + logoSize/2 + i*(logoSize+gap);
            // Each disc bobs by ±2.5% of the text size, and disc 1 lags disc 0 by one radian of
            // phase.
            float cy = ty - logoSize*0.43f + (float)Math.sin(t*5 - i)*size*0.025f, r = logoSize*0.49f;
            // The darker disc, drawn 4 px lower first, shows as a shadow under the lighter one.
            paint.setColor(0xFFB86B29); paint.setStyle(Paint.Style.FILL); c.drawCircle(cx, cy+4, r, paint);
            paint.setColor(0xFFE8AB63); c.drawCircle(cx, cy, r, paint);
            paint.setColor(0xFFED67A6); Path blob = new Path();
            for (int j = 0; j <= 48; j++) {
                // 49 points span 0 to 2π, so point 48 lands back on point 0. The radius varies
                // between 0.825r and 0.915r.
                double angle = Math.PI * j / 24.0; float wobble = r * (0.87f + (float)Math.sin(j*1.7 + i) * 0.045f);
                float px = cx + (float)Math.cos(angle)*wobble, py = cy + (float)Math.sin(angle)*wobble;
                if (j == 0) blob.moveTo(px, py); else blob.lineTo(px, py);
            }
            blob.close(); c.drawPath(blob, paint);
            int[] dots = {0xFFFFF8D2, 0xFF7CE8DF, 0xFFFDEA45, 0xFFFD6581};
            paint.setStrokeWidth(Math.max(2, size * 0.02f)); paint.setStrokeCap(Paint.Cap.ROUND);
            for (int d = 0; d < 20; d++) {
                // The 20 strokes sit at three radii, 0.45r, 0.61r and 0.77r, cycling with d. Each
                // stroke is turned one radian from its radial direction, and the four colours also
                // cycle.
                double angle = d * 2.399 + i; float rr = r * (0.45f + (d % 3) * 0.16f);
                float px = cx + (float)Math.cos(angle)*rr, py = cy + (float)Math.sin(angle)*rr;
                paint.setColor(dots[d % dots.length]);
                c.drawLine(px, py, px + (float)Math.cos(angle+1)*size*0.035f, py + (float)Math.sin(angle+1)*size*0.035f, paint);
            }
            // The centre is filled, then outlined in the STROKE style that the next disc and
            // onDraw later reset.
            paint.setColor(0xFF020403); c.drawCircle(cx, cy, r*0.28f, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFFC5854E);
            paint.setStrokeWidth(size*0.025f); c.drawCircle(cx, cy, r*0.28f, paint);
        }
    }
}
