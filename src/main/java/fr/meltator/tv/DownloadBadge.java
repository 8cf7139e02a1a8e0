/*
 * Floating download progress: a small label in the corner of the window shows the running
 * transfer and its percentage while any download is active, when the registry's "downloadBadge"
 * setting is on.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

final class DownloadBadge {
    static TextView badge;

    /** Turns the badge on or off, and starts it at once when turned on. */
    static void enable(MainActivity a) {
        boolean on = !a.profiles.registry.getBoolean("downloadBadge", true);
        a.profiles.registry.edit().putBoolean("downloadBadge", on).apply();
        a.message("Progression flottante des téléchargements : " + (on ? "activée" : "désactivée") + ".");
        if (on) start(a); else if (badge != null) badge.setVisibility(TextView.GONE);
    }

    static void start(MainActivity a) {
        if (!a.profiles.registry.getBoolean("downloadBadge", true)) return;
        DownloadProgress downloads = a.downloads();
        if (badge == null || badge.getContext() != a) {
            badge = a.text("", 13, a.WHITE);
            badge.setBackground(a.bg(a.PANEL)); badge.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6));
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
            p.setMargins(a.dp(16), a.dp(16), a.dp(16), a.dp(16));
            ((ViewGroup) a.getWindow().getDecorView()).addView(badge, p);
            TextView shown = badge;
            downloads.listeners.add(new Runnable() { public void run() {
                DownloadProgress.Entry running = null;
                for (DownloadProgress.Entry e : downloads.entries) if (e.active()) { running = e; break; }
                shown.setVisibility(running == null || !a.profiles.registry.getBoolean("downloadBadge", true) ? TextView.GONE : TextView.VISIBLE);
                if (running != null) shown.setText("⬇ " + running.title + " · " + running.percent() + " %");
                if (running == null) { downloads.listeners.remove(this); if (badge == shown) badge = null; ((ViewGroup) shown.getParent()).removeView(shown); }
            } });
        }
        downloads.refresh();
    }
}
