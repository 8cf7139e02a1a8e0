/*
 * Extracts a de-duplicated cast list from loosely shaped media JSON. read looks in three places in
 * order: the nested info object, the media object itself and the nested movie_data object. For
 * each place, collect hands its credits, cast and actors values to parse, which recurses through
 * arrays, objects, and strings that hold JSON or delimited names. Every candidate ends in add,
 * which cleans the name, merges duplicates by lower-cased name and keeps first-seen order in one
 * shared LinkedHashMap capped at 128 actors.
 */
package fr.meltator.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CastCredits {
    /**
     * Immutable entry for one credited person; an empty string stands for an unknown photo, role
     * or id.
     */
    static final class Actor {
        final String name;
        final String photo;
        final String role;
        final String id;

        /**
         * Used for entries that carry no identifier; id becomes an empty string.
         */
        Actor(String name, String photo, String role) {
            this(name, photo, role, "");
        }

        Actor(String name, String photo, String role, String id) {
            this.name = name;
            this.photo = photo;
            this.role = role;
            this.id = id;
        }
    }

    /**
     * Source order decides both the list order and which duplicate is kept, because add keeps the
     * first entry for a name unless a later one brings a photo it lacked. The returned list is a
     * read-only copy of the map's values.
     */
    static List<Actor> read(JSONObject media) {
        LinkedHashMap<String, Actor> actors = new LinkedHashMap<>();
        collect(media.optJSONObject("info"), actors);
        collect(media, actors);
        collect(media.optJSONObject("movie_data"), actors);
        return Collections.unmodifiableList(new ArrayList<>(actors.values()));
    }

    static void collect(JSONObject object, LinkedHashMap<String, Actor> actors) {
        if (object == null) return;
        // credits may be an object wrapping a cast value or the array itself; both shapes reach
        // parse at depth 0.
        Object credits = object.opt("credits");
        if (credits instanceof JSONObject) parse(((JSONObject) credits).opt("cast"), actors, 0);
        else if (credits instanceof JSONArray) parse(credits, actors, 0);
        parse(object.opt("cast"), actors, 0);
        parse(object.opt("actors"), actors, 0);
    }

    /**
     * depth counts nested arrays, objects and embedded JSON strings, and a value past 3 is
     * ignored. Example: an array at depth 0 holding a JSON string puts that string at 1, its
     * parsed array at 2 and the array's objects at 3, which are still read; a cast inside them
     * would be at 4 and dropped.
     */
    static void parse(Object value, LinkedHashMap<String, Actor> actors, int depth) {
        if (value == null || value == JSONObject.NULL || depth > 3) return;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Only the first 256 elements of an array are visited.
            for (int index = 0; index < Math.min(array.length(), 256); index++)
                parse(array.opt(index), actors, depth + 1);
            return;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Name keys are tried in order, and only non-blank string values count, so a numeric
            // name is skipped.
            String name = first(object, "name", "actor_name", "actor");
            String role = first(object, "character", "role");
            JSONArray roles = object.optJSONArray("roles");
            // When no direct role is given, falls back to the character of the first entry in a
            // roles array.
            if (role.isEmpty() && roles != null && roles.optJSONObject(0) != null)
                role = first(roles.optJSONObject(0), "character");
            if (!name.isEmpty()) {
                // The photo comes from the first usable image key, passed through photo().
                // optString lets a numeric tmdb_id arrive as text so add can check it.
                add(actors, name,
                        photo(first(object, "profile_path", "profile_image", "image", "photo", "thumbnail")),
                        role, object.optString("tmdb_id", ""));
            } else {
                // An object without a name may only wrap other credits, so its cast value is
                // searched one level deeper.
                parse(object.opt("cast"), actors, depth + 1);
            }
            return;
        }
        if (!(value instanceof String)) return;
        String raw = ((String) value).trim();
        // Long strings are cut to 16000 characters before any parsing.
        if (raw.length() > 16000) raw = raw.substring(0, 16000);
        // Strings may hold embedded JSON or a delimited list of names
        if (raw.startsWith("[") || raw.startsWith("{")) {
            try {
                // A parse failure or a scalar result adds nothing. The exception is swallowed so
                // one malformed field does not stop the rest.
                Object parsed = new JSONTokener(raw).nextValue();
                if (parsed instanceof JSONArray || parsed instanceof JSONObject) {
                    parse(parsed, actors, depth + 1);
                }
            } catch (Exception ignored) {
            }
            return;
        }
        // Otherwise the string is treated as a list split on commas, semicolons, pipes or
        // newlines. For example, "Ana, Bo;Cy" gives three names, each trimmed by clean inside add,
        // with no photo or role.
        for (String name : raw.split("[,;|\\n]"))
            add(actors, name, "", "");
    }

    static String first(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            if (value instanceof String && !clean((String) value).isEmpty())
                return clean((String) value);
        }
        return "";
    }

    /**
     * Blank strings and the placeholders null and n/a (in any case) or a lone dash all become
     * empty, which callers treat as absent.
     */
    static String clean(String value) {
        if (value == null) return "";
        String result = value.trim();
        return result.equalsIgnoreCase("null")
                || result.equalsIgnoreCase("n/a")
                || result.equals("-")
                ? "" : result;
    }

    /**
     * Absolute http or https URLs pass through unchanged. A bare file path such as /abc_1.jpg gets
     * the image service's w185 base prepended. Anything else, including a path without the leading
     * slash or with another extension, becomes empty.
     */
    static String photo(String value) {
        if (value.startsWith("https://") || value.startsWith("http://")) return value;
        if (value.matches("/[A-Za-z0-9_-]+\\.(jpg|jpeg|png|webp)"))
            return System.getProperty("tmdb.images", "https://image.tmdb.org/t/p/w185") + value;
        return "";
    }

    static void add(
            LinkedHashMap<String, Actor> actors, String rawName, String photo, String role) {
        add(actors, rawName, photo, role, "");
    }

    static void add(
            LinkedHashMap<String, Actor> actors,
            String rawName,
            String photo,
            String role,
            String rawId) {
        // Only ids of 1 to 10 digits without a leading zero are kept, so 0 and 00123 both become
        // empty.
        String id = rawId.matches("[1-9][0-9]{0,9}") ? rawId : "";
        String name = clean(rawName);
        if (name.isEmpty() || name.length() > 160) return;
        // Duplicates are matched on the name lower-cased with the root locale, so "Tom Hardy" and
        // "tom hardy" share one entry.
        String key = name.toLowerCase(Locale.ROOT);
        Actor previous = actors.get(key);
        if (previous == null) {
            // New names are dropped silently once 128 actors are held.
            if (actors.size() < 128) actors.put(key, new Actor(name, photo, role, id));
        } else if (previous.photo.isEmpty() && !photo.isEmpty()) {
            actors.put(
                    key,
                    new Actor(
                            previous.name,
                            photo,
                            role.isEmpty() ? previous.role : role,
                            id.isEmpty() ? previous.id : id));
        }
    }

    /**
     * Builds up to two capital initials from the first code point of the first and last
     * whitespace-separated words. For example, "jean paul belmondo" gives JB and "cher" gives C;
     * offsetByCodePoints keeps a surrogate pair whole.
     */
    static String initials(String value) {
        String[] parts = value.trim().split("\\s+");
        String first = parts[0];
        String last = parts[parts.length - 1];
        return (first.substring(0, first.offsetByCodePoints(0, 1))
                + (parts.length > 1 ? last.substring(0, last.offsetByCodePoints(0, 1)) : ""))
                .toUpperCase(Locale.ROOT);
    }
}
