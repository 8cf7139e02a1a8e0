/*
 * Wraps a SharedPreferences instance so reads of a value stored under another type return a
 * converted value instead of throwing. Each getter first asks the wrapped store. Only when that
 * store raises ClassCastException does it fetch the raw entry and convert numbers, booleans or
 * text, returning the caller's fallback when no conversion fits. Edits and listeners go straight
 * to the wrapped store, so values are written with their native types.
 */
package fr.meltator.tv;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

final class CompatiblePreferences implements SharedPreferences {

    final SharedPreferences raw;

    CompatiblePreferences(SharedPreferences raw) {
        this.raw = raw;
    }

    /**
     * Reads the raw stored object, or null when the key is absent.
     */
    Object value(String key) {
        return raw.getAll().get(key);
    }

    @Override
    public Map<String, ?> getAll() {
        return raw.getAll();
    }

    @Override
    public boolean contains(String key) {
        return raw.contains(key);
    }

    @Override
    public String getString(String key, String fallback) {
        try {
            return raw.getString(key, fallback);
        } catch (ClassCastException ignored) {
            Object value = value(key);
            // Only numbers and booleans are turned into text, and any other stored type gives the
            // fallback.
            return value instanceof Number || value instanceof Boolean
                    ? String.valueOf(value) : fallback;
        }
    }

    @Override
    public int getInt(String key, int fallback) {
        try {
            return raw.getInt(key, fallback);
        } catch (ClassCastException ignored) {
            Object value = value(key);
            long parsed;
            try {
                // A text value such as "42" is parsed as 42. Unparseable text, or a null value
                // that becomes "null", ends in the fallback.
                parsed = value instanceof Number
                        ? ((Number) value).longValue()
                        : Long.parseLong(String.valueOf(value));
            } catch (RuntimeException ignoredParse) {
                return fallback;
            }
            // Values outside the int range, such as 3000000000, give the fallback rather than a
            // truncated number.
            return parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE
                    ? fallback : (int) parsed;
        }
    }

    @Override
    public long getLong(String key, long fallback) {
        try {
            return raw.getLong(key, fallback);
        } catch (ClassCastException ignored) {
            Object value = value(key);
            try {
                return value instanceof Number
                        ? ((Number) value).longValue()
                        : Long.parseLong(String.valueOf(value));
            } catch (RuntimeException ignoredParse) {
                return fallback;
            }
        }
    }

    @Override
    public float getFloat(String key, float fallback) {
        try {
            return raw.getFloat(key, fallback);
        } catch (ClassCastException ignored) {
            Object value = value(key);
            try {
                return value instanceof Number
                        ? ((Number) value).floatValue()
                        : Float.parseFloat(String.valueOf(value));
            } catch (RuntimeException ignoredParse) {
                return fallback;
            }
        }
    }

    @Override
    public boolean getBoolean(String key, boolean fallback) {
        try {
            return raw.getBoolean(key, fallback);
        } catch (ClassCastException ignored) {
            Object value = value(key);
            if (value instanceof Number) {
                // Any nonzero number reads as true.
                return ((Number) value).doubleValue() != 0;
            }
            // Text is matched as "true" or "false" in any letter case, or as exactly "1" or "0".
            if ("true".equalsIgnoreCase(String.valueOf(value))
                    || "1".equals(value)) return true;
            if ("false".equalsIgnoreCase(String.valueOf(value))
                    || "0".equals(value)) return false;
            return fallback;
        }
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> fallback) {
        try {
            return raw.getStringSet(key, fallback);
        } catch (ClassCastException ignored) {
            Object value = value(key);
            // A string set may have been stored as a JSON array string
            if (value instanceof String) {
                try {
                    JSONArray array = new JSONArray((String) value);
                    HashSet<String> parsed = new HashSet<>();
                    // Elements that are not strings are skipped rather than converted, so a mixed
                    // array can give a smaller set.
                    for (int index = 0; index < array.length(); index++) {
                        Object item = array.opt(index);
                        if (item instanceof String) parsed.add((String) item);
                    }
                    return parsed;
                } catch (Exception ignoredParse) {
                    return fallback;
                }
            }
            return fallback;
        }
    }

    @Override
    public Editor edit() {
        return raw.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        raw.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        raw.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
