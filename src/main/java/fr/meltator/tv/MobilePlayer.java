/*
 * Adds touch gestures, a screen lock and picture-in-picture handling to the activity's video view.
 * attach() wires a GestureDetector onto the video: a single tap toggles the controls, a double tap
 * seeks by 10000 toward the tapped side, and a vertical swipe changes brightness or music volume.
 * While locked, the shield and unlock views sit in activity.playerRoot, and clearLock() removes
 * them. clear() also restores the window brightness that attach() recorded, so swipe changes do
 * not outlive a session.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

final class MobilePlayer {
    final MainActivity activity;
    /**
     * locked stops lock() from stacking a second overlay; originalBrightness starts at -1, the
     * window's no-override value.
     */
    View shield; TextView unlock; boolean locked; float originalBrightness = -1f;
    MobilePlayer(MainActivity activity) { this.activity = activity; }

    void attach() {
        // clear() runs first, which restores the brightness saved by any previous attach() before
        // the current value is recorded.
        clear(); originalBrightness = activity.getWindow().getAttributes().screenBrightness;
        final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            float brightness; int volume; boolean vertical;
            // Volume and brightness are snapshot at touch-down so each scroll applies a delta from
            // the gesture's start instead of compounding; returning true lets the detector keep
            // delivering the gesture.
            public boolean onDown(MotionEvent event) { volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                brightness = activity.getWindow().getAttributes().screenBrightness;
                // A negative window brightness means no override, so the system setting (0 to 255)
                // is scaled to 0..1, falling back to 0.5 if it can't be read.
                if (brightness < 0f) try { brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f; } catch (Exception ignored) { brightness = 0.5f; }
                vertical = false; return true; }
            public boolean onSingleTapConfirmed(MotionEvent event) { if (activity.playerOverlay != null && activity.playerOverlay.getVisibility() == View.VISIBLE) activity.hideControls.run(); else activity.showControls(false); return true; }
            // A tap left of centre seeks by -10000 and a tap right of centre by +10000.
            public boolean onDoubleTap(MotionEvent event) { activity.seek(event.getX() < activity.video.getWidth() / 2 ? -10000 : 10000); return true; }
            // Vertical swipe: left half adjusts brightness, right half adjusts volume.
            public boolean onScroll(MotionEvent first, MotionEvent event, float dx, float dy) {
                if (first == null || activity.video == null) return false;
                // vy is positive when the finger moves up; a swipe becomes vertical only after at
                // least 18dp of travel that exceeds the horizontal travel, and then stays vertical
                // for the rest of the gesture.
                float vy = first.getY() - event.getY(); if (!vertical && (Math.abs(vy) < activity.dp(18) || Math.abs(vy) < Math.abs(event.getX() - first.getX()))) return false;
                // ratio is the swipe as a fraction of the video height, with Math.max guarding a
                // zero height. For example, with a volume maximum of 15, a third-height upward
                // swipe adds round(0.333×15)=5 steps, clamped to 0..max, and flag 1 shows the
                // system volume UI.
                vertical = true; float ratio = vy / Math.max(1, activity.video.getHeight());
                // The side is chosen from where the gesture began, not where the finger is now.
                // Brightness is clamped to 0.02..1, so starting at 0.5 and swiping up half the
                // height gives 1.0.
                if (first.getX() < activity.video.getWidth() / 2) { WindowManager.LayoutParams params = activity.getWindow().getAttributes(); params.screenBrightness = Math.max(0.02f, Math.min(1f, brightness + ratio)); activity.getWindow().setAttributes(params); }
                else { int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC); audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume + Math.round(ratio * max))), 1); }
                return true;
            }
        });
        activity.video.setOnTouchListener((view, event) -> detector.onTouchEvent(event));
    }

    /**
     * The full-size shield swallows every touch and shows a hint on release.
     * The unlock label is added after the shield so it sits above it and still receives touches,
     * and only a long press on it unlocks.
     */
    void lock() { if (activity.playerRoot == null || locked) return; locked = true; activity.hideControls.run(); shield = new View(activity); shield.setOnTouchListener((view, event) -> { if (event.getAction() == MotionEvent.ACTION_UP) hint(); return true; }); activity.playerRoot.addView(shield, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); unlock = activity.text("🔒 Déverrouiller (appui long)", 16, activity.WHITE); unlock.setGravity(Gravity.CENTER); unlock.setBackground(activity.bg(activity.PANEL)); unlock.setOnLongClickListener(view -> { clearLock(); activity.showControls(false); return true; }); FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, activity.dp(56), Gravity.TOP | Gravity.RIGHT); params.setMargins(activity.dp(12), activity.dp(12), activity.dp(12), 0); activity.playerRoot.addView(unlock, params); }
    void hint() { if (unlock != null) { unlock.setVisibility(View.VISIBLE); Toast.makeText(activity, "Appui long sur Déverrouiller", Toast.LENGTH_SHORT).show(); } }
    /**
     * Each view is detached from whatever parent holds it and the fields are nulled, so repeated
     * calls do nothing.
     */
    void clearLock() { locked = false; for (View view : new View[] { shield, unlock }) if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view); shield = null; unlock = null; }
    void clear() { clearLock(); WindowManager.LayoutParams params = activity.getWindow().getAttributes(); params.screenBrightness = originalBrightness; activity.getWindow().setAttributes(params); }

    /**
     * Requires API 26 with the picture-in-picture feature and a ready video. The lock and controls
     * are cleared before entering a fixed 16:9 window; a false return or an exception is reported
     * as a message.
     */
    void pip() { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) { activity.message("La fenêtre vidéo nécessite Android 8 ou plus et la prise en charge par cet appareil."); return; } if (!activity.playerReady || activity.video == null) { activity.message("Attends le démarrage de la vidéo."); return; } try { clearLock(); activity.hideControls.run(); if (!activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build())) activity.message("Le mode fenêtre n’est pas autorisé pour SoothesIPTV dans les réglages Android."); } catch (Exception ignored) { activity.message("Mode fenêtre indisponible. Vérifie les autorisations Android."); } }
    /**
     * Entering picture-in-picture hides every playerRoot child except the video, and leaving shows
     * them again.
     */
    void pipChanged(boolean enabled) { if (activity.playerRoot == null) return; for (int i=0;i<activity.playerRoot.getChildCount();i++) { View view = activity.playerRoot.getChildAt(i); if (view != activity.video) view.setVisibility(enabled ? View.GONE : View.VISIBLE); }
        // On entry the pending hide-controls callback is cancelled and a ready video is restarted.
        if (enabled) { activity.ui.removeCallbacks(activity.hideControls); if (activity.video != null && activity.playerReady) activity.video.start(); } else activity.showControls(false); }
}
