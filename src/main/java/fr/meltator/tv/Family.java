/*
 * Implements a local parental lock kept in its own "family49" preferences file: a salted, iterated
 * PIN hash, a retry counter with a timed wait, and a per-profile age with a set of allowed
 * categories. menu creates the PIN on first use or asks for it, then list lets each profile be
 * marked adult or given an age. groups then picks which "kind · group" categories that profile may
 * see. allow filters items: everything passes unless a PIN exists and the active profile has an
 * age, in which case the decision goes to Rules.permitted.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

final class Family {
    static SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences("family49", android.content.Context.MODE_PRIVATE);
    }

    static boolean locked(MainActivity activity) {
        return prefs(activity).contains("pin");
    }

    /**
     * A profile counts as a child only while a PIN exists, so stored ages have no effect once the
     * lock is removed.
     */
    static boolean child(MainActivity activity, String profile) {
        return locked(activity) && prefs(activity).contains("age:" + profile);
    }

    static boolean child(MainActivity activity) {
        return child(activity, activity.profiles.active);
    }

    /**
     * Hashes the salt followed by the PIN with SHA-256, feeding each digest back in for 12000
     * rounds in total, then encodes the result in Base64 so it can be stored as a string.
     */
    static String hash(String pin, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] value = (salt + pin).getBytes("UTF-8");
            for (int i = 0; i < 12000; i++) value = digest.digest(value);
            return Base64.encodeToString(value, Base64.NO_WRAP);
        } catch (Exception failure) {
            // Every Java platform must provide SHA-256 and UTF-8, so a failure here is surfaced as
            // an unchecked error.
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Runs accepted at once when no PIN is set; otherwise it runs only after a correct entry.
     */
    static void ask(MainActivity activity, Runnable accepted) {
        if (!locked(activity)) {
            accepted.run();
            return;
        }
        input(activity, false, accepted);
    }

    static void input(MainActivity activity, boolean create, Runnable accepted) {
        SharedPreferences preferences = prefs(activity);
        // While the wait time lies in the future no dialog opens at all, even when creating a PIN.
        if (preferences.getLong("wait", 0) > System.currentTimeMillis()) {
            activity.message("Patiente une minute avant de réessayer.");
            return;
        }
        EditText pin = new EditText(activity);
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint("4 à 8 chiffres");
        new AlertDialog.Builder(activity)
                .setTitle(create ? "Créer un code parental local" : "Code parental")
                .setView(pin)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Valider", (dialog, which) -> {
                    String value = pin.getText().toString();
                    // The same 4–8 digit rule applies both to creating and to checking a PIN.
                    if (!value.matches("[0-9]{4,8}")) {
                        activity.message("Saisis entre 4 et 8 chiffres.");
                        return;
                    }
                    if (create) {
                        // Each created PIN gets a fresh random salt, stored next to the hash that
                        // depends on it.
                        String salt = UUID.randomUUID().toString();
                        preferences.edit().putString("salt", salt)
                                .putString("pin", hash(value, salt)).apply();
                        activity.profiles.autoLastProfile(false);
                    } else if (!hash(value, preferences.getString("salt", "")).equals(
                            preferences.getString("pin", ""))) {
                        // Après 5 échecs, blocage d'une minute.
                        int tries = preferences.getInt("tries", 0) + 1;
                        // Worked example: wrong entries 1–4 store the count and a wait of 0. The
                        // fifth makes tries 5, stores 5 % 5 = 0 and sets the wait one minute
                        // ahead, so the count restarts after the pause.
                        preferences.edit().putInt("tries", tries % 5)
                                .putLong("wait", tries >= 5
                                        ? System.currentTimeMillis() + 60_000 : 0).apply();
                        activity.message("Code incorrect.");
                        return;
                    }
                    // A correct PIN clears both the counter and the wait before the action runs.
                    preferences.edit().remove("wait").remove("tries").apply();
                    accepted.run();
                }).show();
    }

    static void menu(MainActivity activity) {
        if (!locked(activity)) {
            input(activity, true, () -> list(activity));
            return;
        }
        ask(activity, () -> list(activity));
    }

    static void list(MainActivity activity) {
        // Dialog rows follow the order of ids, with one extra row appended, so which == ids.size()
        // means that last "disable" entry.
        ArrayList<String> ids = new ArrayList<>(activity.profiles.names.keySet());
        ArrayList<String> labels = new ArrayList<>();
        for (String id : ids) {
            labels.add(activity.profiles.names.get(id) + (child(activity, id)
                    ? " · enfant" : " · adulte"));
        }
        labels.add("Désactiver la protection locale");
        new AlertDialog.Builder(activity)
                .setTitle("Choisir un profil enfant")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (which == ids.size()) {
                        // Clearing the whole file removes the PIN, the salt and every age and
                        // category set, which turns all filtering off.
                        prefs(activity).edit().clear().apply();
                        activity.profiles.show(false);
                        return;
                    }
                    String profile = ids.get(which);
                    new AlertDialog.Builder(activity).setTitle(labels.get(which))
                            .setItems(new String[] {"Adulte", "7 ans", "10 ans", "12 ans", "16 ans"},
                                    (inner, age) -> {
                                        if (age == 0) {
                                            prefs(activity).edit().remove("age:" + profile).apply();
                                            activity.profiles.show(false);
                                        } else {
                                            // The menu index picks from the parallel array: "10
                                            // ans" is index 2, giving age 10. Index 0 is handled
                                            // above as adult and removes the age.
                                            groups(activity, profile, (new int[] {0, 7, 10, 12, 16})[age]);
                                        }
                                    })
                            .show();
                }).show();
    }

    static void groups(MainActivity activity, String profile, int age) {
        // Categories are built as "kind · group" from every catalogue item; the TreeSet removes
        // duplicates and sorts them for the checkbox list.
        TreeSet<String> groupSet = new TreeSet<>();
        for (MainActivity.Item item : activity.all) groupSet.add(item.kind + " · " + item.group);
        String[] groups = groupSet.toArray(new String[0]);
        // Edits go to a copy, not to the set returned by getStringSet; checked marks the entries
        // already allowed.
        HashSet<String> allowed = new HashSet<>(prefs(activity)
                .getStringSet("allow:" + profile, Collections.emptySet()));
        boolean[] checked = new boolean[groups.length];
        for (int i = 0; i < groups.length; i++) checked[i] = allowed.contains(groups[i]);
        new AlertDialog.Builder(activity)
                .setTitle("Catégories autorisées • les titres sans âge y seront visibles")
                .setMultiChoiceItems(groups, checked, (dialog, which, value) -> {
                    if (value) allowed.add(groups[which]);
                    else allowed.remove(groups[which]);
                })
                .setPositiveButton("Appliquer", (dialog, which) -> {
                    // Drops stored categories that no longer exist in the catalogue before saving.
                    allowed.retainAll(groupSet);
                    // Age and categories are written in one edit, so an applied child profile has
                    // both.
                    prefs(activity).edit().putInt("age:" + profile, age)
                            .putStringSet("allow:" + profile, allowed).apply();
                    activity.profiles.show(false);
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    static boolean allow(MainActivity activity, MainActivity.Item item) {
        if (!child(activity)) return true;
        String profile = activity.profiles.active;
        Set<String> allowed = prefs(activity).getStringSet("allow:" + profile, Collections.emptySet());
        // Passes whether the item's category is allowed, the profile's age (0 if absent) and the
        // item's minAge.
        return Rules.permitted(allowed.contains(item.kind + " · " + item.group),
                prefs(activity).getInt("age:" + profile, 0), item.minAge);
    }
}
