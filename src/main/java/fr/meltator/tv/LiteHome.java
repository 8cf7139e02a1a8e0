/*
 * Builds a reduced home screen with a 3×3 grid of buttons, after stopping the state that the
 * regular screen keeps running.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

final class LiteHome {
    static final String KEY = "lightHomeDevice";

    static boolean enabled(MainActivity a) {
        (Build.MODEL + " " + Build.PRODUCT + " " + Build.DEVICE).toUpperCase(Locale.ROOT);
        // The flag is stored in the profile registry under KEY and defaults to false.
        return a.profiles.registry.getBoolean(KEY, false);
    }

    static void show(TvUi u) {
        MainActivity a = u.activity;
        a.screen = "lightHome";
        a.ui.removeCallbacks(u.artTick);
        // Cancels queued artwork work and bumps viewToken, so callbacks still pending from the
        // previous screen do nothing.
        u.artTickQueued = false; u.deferredArt.clear(); u.viewToken++; u.cancelDetails();
        u.cards.clear(); u.shelfViews.clear(); u.navigation.clear();
        if (a.live != null) a.live.stop();
        a.profiles.releaseProfileViews();
        a.base("Accueil léger");
        a.content.setGravity(Gravity.CENTER);
        a.content.addView(a.text(a.profiles.name(), 23, a.WHITE));
        String[] labels = {
                "TV en direct", "Films", "Séries", "Recherche", "Reprendre", "Ma liste",
                "Mes téléchargements", "Paramètres", "Profils"
        };
        String[] targets = {"TV", "Films", "Séries", "Recherche", "Reprendre", "Favoris"};
        Button first = null;
        for (int row = 0; row < 3; row++) {
            LinearLayout line = a.row();
            for (int col = 0; col < 3; col++) {
                // choice runs from 0 to 8 and indexes labels. The first six choices navigate to
                // targets, where "Ma liste" maps to "Favoris".
                int choice = row * 3 + col;
                Button b = a.button(labels[choice], () -> {
                    if (choice < 6) u.navigate(targets[choice]);
                    else if (choice == 6) a.openDownloads();
                    else if (choice == 7) a.accountMenu();
                    else a.profiles.show(false);
                });
                if (first == null) first = b;
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, a.dp(58), 1);
                p.setMargins(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
                line.addView(b, p);
            }
            a.content.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        a.status.setText("Retour · Profils");
        // Gives the first button focus so a remote can move through the grid at once.
        first.requestFocus();
    }
}
