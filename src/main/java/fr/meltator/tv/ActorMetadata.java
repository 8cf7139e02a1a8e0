/*
 * Looks up TMDB cast photos and actor filmographies and matches them against the app's own
 * catalogue items. The TMDB credential is kept in SharedPreferences and read again on every call.
 * get() is the only network path: it answers from a week-old-at-most disk cache keyed by request
 * path, or downloads JSON and stores it. enrich() first pins an item to a single TMDB id by title
 * and year, then merges the fetched cast into the item. search() resolves a person and marks
 * catalogue items whose id, or whose title and year, match exactly one credit.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.meltator.tv.MainActivity.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

        final class ActorMetadata {
        /**
         * MARKS removes the combining accents that NFD splits off, so "é" becomes "e" in normal().
         */
        static final Pattern MARKS = Pattern.compile("\\p{M}+");
        static final Pattern PUNCTUATION = Pattern.compile("[^\\p{L}\\p{N}]+");
        static final Pattern SPACE = Pattern.compile("\\s+");
        /**
         * A TMDB id here is a positive decimal of at most 10 digits with no leading zero.
         */
        static final Pattern TMDB_ID = Pattern.compile("[1-9][0-9]{0,9}");
        static final Pattern QUALITY = Pattern.compile("(?i)\\b(4k|8k|uhd|fhd|hd|sd|multi|vostfr|vff|vf|vo|hdr|h265|h264|hevc|1080p|720p|2160p|bluray|web[- ]?dl)\\b");
        static final Pattern TITLE_YEAR = Pattern.compile("[\\[(](?:19|20)[0-9]{2}[\\])]");
        /**
         * Strips a leading language tag such as "FR: " or "en | " from catalogue names.
         */
        static final Pattern PREFIX = Pattern.compile("(?i)^\\s*(fr|en|ar)\\s*[:|·-]\\s*");
        static final Pattern YEAR = Pattern.compile("(?:19|20)[0-9]{2}");
        static final Pattern NAMED_YEAR = Pattern.compile("[\\[(]((?:19|20)[0-9]{2})[\\])]");

        final MainActivity activity;
        final SharedPreferences prefs;
        final OkHttpClient client;
        final File directory;
        ActorMetadata(MainActivity activity) {
            this.activity = activity;
            prefs = activity.getSharedPreferences("actor_metadata", Context.MODE_PRIVATE);
            // Redirects are not followed, and a whole call is cut off after 12 seconds even if the
            // connect and read phases each stay within their limits.
            directory = new File(activity.getCacheDir(), "tmdb-v1"); client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).callTimeout(12, TimeUnit.SECONDS).followRedirects(false).build();
        }
        /**
         * A blank or whitespace-only stored credential counts as not configured, so saving an
         * empty field turns enrichment off.
         */
        boolean configured() { return !prefs.getString("credential", "").trim().isEmpty(); }
        void cancelRequests() { NetworkCleanup.cancelCalls(client, null); }
        void close() { NetworkCleanup.retire(client); } 
        /**
         * The field is masked like a password and prefilled with the stored credential, and
         * Désactiver removes the key entirely.
         */
        void settings() {
            LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), 0);
            l.addView(activity.text("Photos et recherche par acteur : clé API v3 ou jeton de lecture TMDB. Ce réglage reste sur cet appareil. Sans clé, seuls les acteurs déjà fournis par le catalogue sont recherchés.", 15, activity.WHITE));
            EditText e = new EditText(activity); e.setSingleLine(true); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); e.setHint("Clé API / API Read Access Token"); e.setText(prefs.getString("credential", "")); l.addView(e); l.addView(activity.text("themoviedb.org/settings/api", 14, activity.ACCENT));
            ImageView logo = new ImageView(activity); logo.setImageResource(activity.getResources().getIdentifier("tmdb_attribution", "drawable", activity.getPackageName())); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); l.addView(logo, new LinearLayout.LayoutParams(activity.dp(160), activity.dp(24))); l.addView(activity.text("Crédits : The Movie Database (TMDB)\nThis product uses the TMDB API but is not endorsed or certified by TMDB.", 12, activity.MUTED));
            AlertDialog d = new AlertDialog.Builder(activity).setTitle("Acteurs · Photos et recherche").setView(l).setPositiveButton("Enregistrer", null).setNeutralButton("Désactiver", (x,w)->{ prefs.edit().remove("credential").apply(); activity.message("Enrichissement TMDB désactivé."); }).setNegativeButton("Annuler", null).create();
            // The save listener is attached in onShow so that invalid input can keep the dialog
            // open. A leading "Bearer " is stripped, and only an empty value or 20–4096 characters
            // of [A-Za-z0-9_.-] is stored.
            d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { String s = e.getText().toString().trim().replaceFirst("(?i)^Bearer\\s+", ""); if (!s.isEmpty() && !s.matches("[A-Za-z0-9_.-]{20,4096}")) { e.setError("Clé ou jeton invalide."); return; } prefs.edit().putString("credential", s).apply(); d.dismiss(); activity.hideKeyboard(); activity.message(s.isEmpty() ? "TMDB désactivé." : "Réglage enregistré. Ouvre une fiche ou lance une recherche pour charger les acteurs."); })); d.show();
        }
        /**
         * Null becomes "". For example, "Amélie-Poulain!" becomes "amelie-poulain!" after accents
         * are removed and the text is lower-cased, then "amelie poulain" after punctuation is
         * replaced by spaces and the result is trimmed.
         */
        static String normal(String s) {
            s = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD);
            s = MARKS.matcher(s).replaceAll("").toLowerCase(Locale.ROOT);
            return SPACE.matcher(PUNCTUATION.matcher(s).replaceAll(" ").trim()).replaceAll(" ");
        }
        /**
         * Cleanup order is quality tags, then the bracketed year, then the language prefix, then
         * normal(). For example, "FR: Le Voyage (2019) 1080p MULTI" becomes "le voyage".
         */
        static String title(String name) {
            name = QUALITY.matcher(name).replaceAll(" "); name = TITLE_YEAR.matcher(name).replaceAll(" "); name = PREFIX.matcher(name).replaceAll("");
            return normal(name);
        }
        /**
         * A valid 19xx/20xx value in the year field wins. Otherwise the first bracketed year in
         * the name is used, otherwise "".
         */
        static String year(Item i) { if (YEAR.matcher(i.year).matches()) return i.year; Matcher m = NAMED_YEAR.matcher(i.name); return m.find() ? m.group(1) : ""; }
        /**
         * release_date is used for movies and first_air_date for series. Only the first four
         * characters are kept, so "2019-05-01" gives "2019".
         */
        static String year(JSONObject o) { String d = o.optString("release_date", o.optString("first_air_date", "")); return d.length() >= 4 ? d.substring(0, 4) : ""; }
        /**
         * Only the "Séries" kind maps to TMDB's tv endpoints; every other kind is queried as a
         * movie.
         */
        static String type(Item i) { return i.kind.equals("Séries") ? "tv" : "movie"; }
        /**
         * Keys are tried in order and the first valid id wins. If none is valid, i.tmdbId keeps
         * its previous value.
         */
        static void providerId(Item i, JSONObject o) { if (o == null) return;
            for (String k : new String[] {"tmdb_id", "tmdb", "tmdbId"}) { String v = o.optString(k, ""); if (TMDB_ID.matcher(v).matches()) { i.tmdbId = v; return; } }
        }
        /**
         * Names are joined with newlines. normal() turns any newline in a query into a space, so a
         * contains() search can never match across two actors.
         */
        static String names(List<CastCredits.Actor> l) {
            StringBuilder b = new StringBuilder(); for (CastCredits.Actor a : l) b.append(normal(a.name)).append('\n');
            return b.toString();
        }
        static void indexCast(Item i) { i.searchCast = names(i.cast); }
        /**
         * An empty query matches every item. searchTitle may still be null, but searchCast is read
         * without a check and must already be set.
         */
        static boolean localMatch(Item i, String person) {
            return person.isEmpty() || i.searchTitle != null && i.searchTitle.contains(person) || i.searchCast.contains(person);
        }
        /**
         * Parsing providerCast only fills the cast when it is still empty. providerCast is then
         * cleared in every case, so the raw data is parsed at most once per item.
         */
        static void prepareSearch(Item i) throws InterruptedIOException {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (i.searchTitle == null) i.searchTitle = normal(i.name);
            if (i.providerCast != null) { if (i.cast.isEmpty()) { LinkedHashMap<String, CastCredits.Actor> seen = new LinkedHashMap<>(); CastCredits.parse(i.providerCast, seen, 0); i.cast = Collections.unmodifiableList(new ArrayList<>(seen.values())); indexCast(i); } i.providerCast = null; }
        }
        JSONObject get(String path) throws Exception {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            String k = prefs.getString("credential", "").trim();
            if (k.isEmpty()) throw new IOException("Configure TMDB dans Paramètres → Acteurs pour compléter les photos et la recherche.");
            // Responses are cached for a week under the SHA-256 of the request path.
            String key = hex(MessageDigest.getInstance("SHA-256").digest(path.getBytes("UTF-8"))); File file = new File(directory, key + ".json");
            // 604_800_000 ms is seven days. A cached file that fails to read or parse is deleted,
            // and the request falls through to the network.
            if (file.isFile() && System.currentTimeMillis() - file.lastModified() < 604_800_000L) { try (FileInputStream s = new FileInputStream(file)) { return new JSONObject(activity.limited(s, 2_097_152)); } catch (Exception ignored) { file.delete(); } }
            // The API base is the tmdb.api setting, TMDB itself by default. The parameter
            // separator depends on whether the path already has a query:
            // "search/tv?query=x" gets "&language=fr-FR", while "tv/5/credits" gets
            // "?language=fr-FR".
            String sep = path.contains("?") ? "&" : "?"; String url = System.getProperty("tmdb.api", "https://api.themoviedb.org/3/") + path + sep + "language=fr-FR"; Request.Builder b = new Request.Builder().header("Accept", "application/json").header("User-Agent", "SoothesIPTV/0.33.11");
            // A 32-character hex credential is a v3 API key; anything else is sent as a bearer token.
            if (k.matches("[a-fA-F0-9]{32}")) url += "&api_key=" + k; else b.header("Authorization", "Bearer " + k);
            // 401/403, 429 and other failures each become an IOException with a French message,
            // which enrich() shows to the user unchanged. The body read is capped at 2 MiB.
            String json; try (Response r = client.newCall(b.url(url).build()).execute()) { if (r.code() == 401 || r.code() == 403) throw new IOException("Clé TMDB refusée : vérifie Paramètres → Acteurs."); if (r.code() == 429) throw new IOException("TMDB est temporairement limité. Réessaie dans quelques instants."); if (!r.isSuccessful() || r.body() == null) throw new IOException("Métadonnées TMDB indisponibles (HTTP " + r.code() + ")."); json = activity.limited(r.body().byteStream(), 2_097_152); } JSONObject o = new JSONObject(json);
            // An interrupt during download returns nothing and writes nothing to the cache.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // Synchronizing on this keeps concurrent writes and trims from interleaving. Writing
            // to .tmp and then renaming stops readers from seeing a partial file. A failed write
            // still returns the parsed response.
            synchronized (this) { try { directory.mkdirs(); File temp = new File(directory, key + ".tmp"); try (FileOutputStream s = new FileOutputStream(temp)) { s.write(json.getBytes("UTF-8")); } temp.renameTo(file); trim(); } catch (IOException ignored) { } } return o;
        }
        /**
         * Masking with 255 prevents sign extension, so each byte gives exactly two hex digits: a
         * SHA-256 digest gives 64.
         */
        static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }
        // Once the cache exceeds 16 MiB or 350 files, deletes the oldest entries until it is under 12 MiB and 280 files.
        void trim() { File[] f = directory.listFiles(); if (f == null) return; long total = 0; for (File x : f) total += x.length(); if (total < 16_777_216 && f.length < 350) return; Arrays.sort(f, (a, b) -> Long.compare(a.lastModified(), b.lastModified())); int count = f.length;
            // Files are walked oldest first. A file that fails to delete leaves the totals
            // unchanged, and the loop moves on to the next one.
            for (File x : f) { if (total < 12_582_912 && count < 280) break; long s = x.length(); if (x.delete()) { total -= s; --count; } }
        }
        /**
         * people holds at most eight person candidates for the user to choose from, and ids
         * collects catalogue item ids, not TMDB ids.
         */
        static final class Result { final ArrayList<Person> people = new ArrayList<>(); final HashSet<String> ids = new HashSet<>(); String message = ""; }
        static final class Person { final String id, name, photo; Person(JSONObject o) { id = o.optString("id"); name = o.optString("name"); photo = CastCredits.photo(o.optString("profile_path", "")); } }
        /**
         * Live TV items return an empty message without any request. All failures become a
         * user-facing message instead of an exception.
         */
        String enrich(Item i) {
            if (i.kind.equals("TV")) return "";
            if (!configured()) return "Photos complémentaires : configure TMDB dans Paramètres → Acteurs.";
            try {
                String id = i.tmdbId;
                if (id.isEmpty()) {
                    String t = title(i.name), y = year(i); if (t.isEmpty()) return "Titre non identifiable pour les portraits.";
                    JSONArray m = get("search/" + type(i) + "?query=" + activity.enc(t) + "&include_adult=false").optJSONArray("results"); HashSet<String> ids = new HashSet<>();
                    // A result is kept when its normalized title or original title equals t and,
                    // if the item has a year, the years agree. For example, t "le voyage" with y
                    // "2019" keeps a result dated "2019-05-01". Ids go into a set, so repeats of
                    // the same result count once.
                    if (m != null) for (int n = 0; n < m.length(); n++) { JSONObject o = m.optJSONObject(n); if (o != null && (t.equals(title(o.optString("title", o.optString("name", "")))) || t.equals(title(o.optString("original_title", o.optString("original_name", ""))))) && (y.isEmpty() || y.equals(year(o)))) ids.add(o.optString("id")); }
                    // Zero or several distinct ids mean the title is ambiguous, so no portraits
                    // are attached.
                    if (ids.size() != 1) return "Portraits indisponibles : titre non identifié avec certitude sur TMDB."; id = ids.iterator().next();
                }
                // Each TMDB cast entry's id is copied into tmdb_id before parsing. TMDB actors are
                // added to the LinkedHashMap before the existing cast, so they lead the merged
                // order. The resolved id is saved on the item so later calls skip the title
                // search.
                JSONObject credits = get(type(i) + "/" + id + (type(i).equals("tv") ? "/aggregate_credits" : "/credits")); JSONArray cast = credits.optJSONArray("cast"); if (cast != null) for (int n = 0; n < cast.length(); n++) { JSONObject o = cast.optJSONObject(n); if (o != null) o.put("tmdb_id", o.optString("id", "")); } List<CastCredits.Actor> photos = CastCredits.read(credits); LinkedHashMap<String, CastCredits.Actor> merged = new LinkedHashMap<>(); for (CastCredits.Actor a : photos) CastCredits.add(merged, a.name, a.photo, a.role, a.id); for (CastCredits.Actor a : i.cast) CastCredits.add(merged, a.name, a.photo, a.role, a.id); i.cast = Collections.unmodifiableList(new ArrayList<>(merged.values())); i.tmdbId = id; indexCast(i);
                return photos.isEmpty() ? "Aucune distribution disponible sur TMDB." : "Distribution et portraits : TMDB · Sélectionne un acteur pour voir ses titres.";
            } catch (InterruptedIOException e) { return "Chargement des portraits interrompu. Rouvre la fiche pour réessayer."; } catch (Exception e) { return e instanceof IOException ? e.getMessage() : "Métadonnées temporairement indisponibles."; }
        }

        /**
         * A non-empty id skips the person lookup entirely.
         */
        Result search(String name, String id, List<Item> catalogue) throws Exception {
            Result result = new Result(); String person = name, pid = id;
            if (id.isEmpty()) {
                JSONArray found = get("search/person?query=" + activity.enc(name) + "&include_adult=false").optJSONArray("results"); int exact = 0; Person first = null;
                // Up to eight candidates with a numeric id and a name are kept. Candidates whose
                // normalized name equals the query are counted, and only one such match continues.
                if (found != null) for (int n = 0; n < found.length(); n++) { JSONObject o = found.optJSONObject(n); if (o == null) continue; Person p = new Person(o); if (!p.id.matches("[0-9]+") || p.name.isEmpty()) continue; if (result.people.size() < 8) result.people.add(p); if (normal(p.name).equals(normal(name))) { ++exact; first = p; } }
                if (exact != 1) { result.message = result.people.isEmpty() ? "Aucun acteur trouvé. Résultats par titre et acteurs connus ci-dessous." : "Choisis un acteur pour afficher ses titres disponibles dans ton catalogue."; return result; }
                pid = first.id; person = first.name;
            }
            JSONObject credits = get("person/" + pid + "/combined_credits"); HashSet<String> ids = new HashSet<>(); Map<String, Set<String>> titles = new HashMap<>(); Map<String, String> years = new HashMap<>();
            // Cast and crew credits both count. ids holds keys like "movie:603". titles maps each
            // normalized title variant, such as "movie:le voyage", to every credit key carrying
            // it, and years maps each key to its year.
            for (String part : new String[] {"cast", "crew"}) { JSONArray list = credits.optJSONArray(part); if (list != null) for (int n = 0; n < list.length(); n++) { JSONObject o = list.optJSONObject(n); if (o == null) continue; String type = o.optString("media_type"); String cid = o.optString("id"); if (!(type.equals("movie") || type.equals("tv")) || !cid.matches("[0-9]+")) continue; String key = type + ":" + cid; ids.add(key); years.put(key, year(o)); for (String field : new String[] {"title", "original_title", "name", "original_name"}) { String normalized = title(o.optString(field, "")); if (normalized.isEmpty()) continue; Set<String> set = titles.get(type + ":" + normalized); if (set == null) { set = new HashSet<>(); titles.put(type + ":" + normalized, set); } set.add(key); } } }
            for (Item i : catalogue) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (i.kind.equals("TV")) continue; String type = type(i); boolean matched = false;
                // Items with a TMDB id match by id alone. Otherwise the title key must lead to
                // exactly one credit with a compatible year. For example, "le voyage" credits from
                // 2019 and 2005 against an item from 2019 give count 1, which matches. With no
                // year on the item, count is 2, which does not.
                if (!i.tmdbId.isEmpty()) matched = ids.contains(type + ":" + i.tmdbId);
                else { Set<String> candidates = titles.get(type + ":" + title(i.name)); if (candidates != null) { String y = year(i); int count = 0; for (String candidate : candidates) { if (y.isEmpty() || y.equals(years.get(candidate))) ++count; } matched = count == 1; } }
                if (matched) result.ids.add(i.id);
            }
            // The count is of catalogue items matched, not of the person's TMDB credits.
            result.message = person + " · " + result.ids.size() + " titres rapprochés du catalogue. Les titres non identifiés peuvent manquer."; return result;
        }
        }
