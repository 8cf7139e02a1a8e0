/*
 * Stand-in for the update check, which asks the maker's server and is not rebuilt here. It shows
 * the installed version and finds no newer one.
 */
package fr.meltator.tv;

import android.app.AlertDialog;

final class AppUpdater {
    static void show(MainActivity activity) {
        String version;
        try { version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Exception e) { version = "?"; }
        new AlertDialog.Builder(activity).setTitle("Mettre à jour l’application")
                .setMessage("Version installée : " + version + "\nAucune mise à jour disponible.")
                .setNegativeButton("Fermer", null).show();
    }
}
