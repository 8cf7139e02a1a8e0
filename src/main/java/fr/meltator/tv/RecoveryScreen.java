/*
 * Replaces the current screen with a recovery panel after a startup failure. It records the error,
 * marks startup as over and cancels the queued startup finish, then offers the last-stop report, a
 * return to login or closing the app.
 */
package fr.meltator.tv;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

final class RecoveryScreen {
    static void show(MainActivity app, RuntimeException error) {
        StartupDiagnostic.record(app, error);
        app.screen = "recovery";
        app.startupDone = true;
        app.startupSelecting = false;
        // The startup flags and the queued startupFinish callback are cleared before the panel is
        // built, so that callback cannot run after this screen appears.
        if (app.startupFinish != null) app.ui.removeCallbacks(app.startupFinish);
        if (app.tv != null) {
            app.tv.viewToken++;
            app.tv.cancelDetails();
            app.tv.providerActors.defer();
        }
        app.profiles.releaseProfileViews();
        LinearLayout box = new LinearLayout(app);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(app.dp(28), app.dp(20), app.dp(28), app.dp(20));
        box.setBackgroundColor(0xFF020806);
        box.addView(app.text("Impossible d’ouvrir ce profil · "
                + StartupDiagnostic.version(app), 23, app.WHITE));
        box.addView(app.text(
                "Tes profils et téléchargements sont conservés. Le rapport "
                        + "est accessible ici.", 16, app.MUTED));
        Button report = app.button("Rapport du dernier arrêt",
                () -> StartupDiagnostic.show(app));
        box.addView(report);
        box.addView(app.button("Revenir à la connexion", app::login));
        box.addView(app.button("Fermer l’application", app::finish));
        app.setContentView(box);
        app.root = box;
        app.content = null;
        // Initial focus goes to the report button once the panel is the content view.
        report.requestFocus();
    }
}
