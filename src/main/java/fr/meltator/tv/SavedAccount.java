/*
 * Stores one provider account as a JSON object encrypted with AES/GCM in private shared
 * preferences, keeping ciphertext and IV as Base64 under account and iv. read() tries the current
 * store first, then two other named stores in order, and copies the first usable account found
 * into the current store. write() refuses incomplete accounts, so usable() gates both reading and
 * writing. Any decryption or parse failure yields null rather than an exception.
 */
package fr.meltator.tv;

import android.content.Context;

import org.json.JSONObject;

/** Compte fournisseur chiffré en AES-GCM dans les préférences. */
final class SavedAccount {
    static final String STORE = "soothes_supplier_account";

    /** Un compte incomplet est ignoré au profit d’un dépôt plus ancien. */
    static boolean usable(JSONObject value) {
        if (value == null) return false;
        // A missing mode counts as xtream; any mode other than xtream or m3u is unusable.
        String mode = value.optString("mode", "xtream");
        if ("xtream".equals(mode)) {
            // Only the user name is trimmed before the emptiness test; the password and server are
            // not.
            return !value.optString("user").trim().isEmpty()
                    && !value.optString("password").isEmpty()
                    && !value.optString("server").isEmpty();
        }
        return "m3u".equals(mode) && !value.optString("playlist").trim().isEmpty();
    }

    static JSONObject decode(android.content.SharedPreferences preferences, javax.crypto.SecretKey key) {
        try {
            String sealed = preferences.getString("account", null);
            if (sealed == null) return null;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit GCM tag check fails on a wrong key, a missing IV or altered data, and
            // the catch turns that into null.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.GCMParameterSpec(128,
                    android.util.Base64.decode(preferences.getString("iv", ""), android.util.Base64.NO_WRAP)));
            return new JSONObject(new String(cipher.doFinal(android.util.Base64.decode(sealed, android.util.Base64.NO_WRAP)),
                    java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception legacyError) { return null; }
    }

    /** Repli sur les deux anciens dépôts ; un compte valide y est recopié dans le dépôt courant. */
    static JSONObject read(Context context, javax.crypto.SecretKey key) {
        android.content.SharedPreferences current = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        JSONObject account = decode(current, key);
        if (usable(account)) return account;
        for (String legacyName : new String[]{"SoothesLauncher48", "MainActivity"}) {
            android.content.SharedPreferences legacy = context.getSharedPreferences(legacyName, Context.MODE_PRIVATE);
            JSONObject restored = decode(legacy, key);
            if (usable(restored)) {
                // The stored ciphertext and IV are copied unchanged rather than encrypted again,
                // and commit() writes synchronously before returning.
                current.edit().putString("account", legacy.getString("account", null))
                        .putString("iv", legacy.getString("iv", null)).commit();
                return restored;
            }
        }
        return null;
    }

    static void write(Context context, javax.crypto.SecretKey key, JSONObject value) throws Exception {
        // Un compte incomplet n’écrase jamais le compte enregistré.
        if (!usable(value)) return;
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // With no parameters given, the cipher picks its own IV, which getIV() reads back so it
        // can be stored beside the ciphertext.
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
        String encrypted = android.util.Base64.encodeToString(cipher.doFinal(
                value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)), android.util.Base64.NO_WRAP);
        // apply() saves asynchronously, unlike the commit() in read().
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString("account", encrypted)
                .putString("iv", android.util.Base64.encodeToString(cipher.getIV(), android.util.Base64.NO_WRAP)).apply();
    }

    private SavedAccount() {}
}
