/*
 * Stand-in for the account and synchronisation service, which is the maker's sign-in server and is
 * not rebuilt here. No account is ever signed in: namespace is empty, so profiles stay in the
 * device's own files, watch has nothing to send, and show says so.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.Context;

final class CloudSync {
    final MainActivity activity;

    CloudSync(MainActivity activity) { this.activity = activity; }

    static String namespace(Context context) { return ""; }

    /** Called after the profiles change; with no account there is nothing to upload. */
    void watch() { }

    void show() {
        new AlertDialog.Builder(activity).setTitle("Compte · synchronisation")
                .setMessage("Aucun compte connecté. Les profils et réglages restent sur cet appareil.")
                .setNegativeButton("Fermer", null).show();
    }
}
