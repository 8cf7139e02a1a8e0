/*
 * Orders catalogue items by a chosen sort key and turns raw provider strings into comparable
 * numbers. sort reads names and metrics through a caller-supplied Data adapter, so a list of any
 * item type can be sorted in place. rating, count, releaseDate, addedTime and date are parsers
 * that each give -1 when a value is absent or unreadable. missingLast is the shared rule that
 * pushes such negative values to the end whatever the direction.
 */
package fr.meltator.tv;

import java.text.Collator;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class CatalogueOrder {
    /**
     * Sort keys understood by sort; DEFAULT keeps the provider's order untouched.
     */
    static final String DEFAULT = "provider";
    static final String NAME = "name";
    static final String NAME_DESC = "name_desc";
    static final String RATING = "rating";
    static final String VIEWS = "views";
    static final String PERSONAL = "personal";
    static final String ADDED = "added";
    static final String RELEASE = "release";
    static final String RELEASE_OLD = "release_old";

    /**
     * Adapter supplying the sort fields of an item. A numeric method signals an absent field with
     * a negative value, such as the -1 returned by the parsers below.
     */
    interface Data<T> {
        String name(T item);

        double rating(T item);

        long views(T item);

        long personal(T item);

        long added(T item);

        long release(T item);
    }

    /**
     * Sorts in place with a French collator at primary strength, which ignores case and accents,
     * so "Été" and "ete" compare equal. Name orders compare names only. Numeric orders put larger
     * values first, except RELEASE_OLD, which puts older dates first; they always place missing
     * values last and break ties by ascending name. An unknown key makes every pair equal, and
     * since Collections.sort is stable the list keeps its order.
     */
    static <T> void sort(List<T> items, String order, Data<T> data) {
        if (DEFAULT.equals(order)) return;
        Collator collator = Collator.getInstance(Locale.FRENCH);
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(items, (first, second) -> {
            if (NAME.equals(order) || NAME_DESC.equals(order)) {
                int result = collator.compare(data.name(first), data.name(second));
                // Negating the collator result reverses the order for NAME_DESC.
                return NAME_DESC.equals(order) ? -result : result;
            }
            int missing = 0;
            if (RATING.equals(order)) {
                missing = missingLast(data.rating(first), data.rating(second), false);
            } else if (VIEWS.equals(order)) {
                missing = missingLast(data.views(first), data.views(second), false);
            } else if (PERSONAL.equals(order)) {
                missing = missingLast(data.personal(first), data.personal(second), false);
            } else if (ADDED.equals(order)) {
                missing = missingLast(data.added(first), data.added(second), false);
            } else if (RELEASE.equals(order) || RELEASE_OLD.equals(order)) {
                missing = missingLast(
                        data.release(first), data.release(second), RELEASE_OLD.equals(order));
            } else {
                return 0;
            }
            return missing != 0 ? missing
                    : collator.compare(data.name(first), data.name(second));
        });
    }

    // Negative or NaN values count as missing and sort after present ones
    static int missingLast(double first, double second, boolean ascending) {
        boolean firstMissing = Double.isNaN(first) || first < 0;
        boolean secondMissing = Double.isNaN(second) || second < 0;
        // Long metrics arrive here widened to double. Two missing values tie at 0, and a single
        // missing one sorts after the other in either direction.
        if (firstMissing || secondMissing) {
            return firstMissing == secondMissing ? 0 : firstMissing ? 1 : -1;
        }
        // Descending swaps the operands: with 8.5 and 7 and ascending false, Double.compare(7,
        // 8.5) is negative, so 8.5 comes first.
        return ascending ? Double.compare(first, second) : Double.compare(second, first);
    }

    /**
     * Normalises scores to a scale of 10. A decimal comma is accepted, so "7,5" gives 7.5, and a
     * fraction is scaled, so "4/5" gives 8 and "85/100" gives 8.5. Zero, values above 10, infinite
     * or NaN results and unparsable text all give -1.
     */
    static double rating(String value) {
        try {
            if (value == null) return -1;
            String[] words = value.trim().replace(',', '.').split("/");
            double result = Double.parseDouble(words[0].trim());
            // Only exactly one slash is treated as a fraction; with more parts, just the leading
            // number is used.
            if (words.length == 2) {
                result = result * 10d / Double.parseDouble(words[1].trim());
            }
            return !Double.isNaN(result) && !Double.isInfinite(result)
                    && result > 0 && result <= 10 ? result : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Removes spaces, non-breaking spaces and commas used as thousands separators, so "1 234" and
     * "1,234" both give 1234. Anything left besides digits, a null value or a number too large for
     * a long gives -1.
     */
    static long count(String value) {
        try {
            value = value.trim().replace(" ", "").replace("\u00A0", "").replace(",", "");
            return value.matches("[0-9]+") ? Long.parseLong(value) : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Encodes the day in UTC as a yyyyMMdd number, so 2021-03-05 becomes 20210305 and numeric
     * order matches date order. Unparsable input stays -1.
     */
    static long releaseDate(String value) {
        long timestamp = date(value);
        if (timestamp == -1) return -1;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return Long.parseLong(formatter.format(new Date(timestamp)));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Returns epoch milliseconds. It keeps the time of day when the value is an ISO-style
     * date-time and otherwise falls back to date, which keeps only the day.
     */
    static long addedTime(String value) {
        if (value == null) return -1;
        String candidate = value.trim();
        if (candidate.length() > 10
                && candidate.charAt(4) == '-'
                && (candidate.charAt(10) == 'T' || candidate.charAt(10) == ' ')) {
            // Rewrites the text for SimpleDateFormat: the separator becomes T, fractional seconds
            // are removed, a trailing Z becomes +0000 and the colon in an offset is dropped. For
            // example, "2023-04-05 10:20:30.5+02:00" becomes "2023-04-05T10:20:30+0200".
            String isoCandidate = candidate.substring(0, 10)
                    + "T"
                    + candidate.substring(11)
                    .replaceFirst("[.,][0-9]+", "")
                    .replaceFirst("Z$", "+0000")
                    .replaceFirst("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
            // Anything beyond the 19 characters of date and time is read as a zone offset; without
            // one, the time is taken as UTC.
            String pattern = "yyyy-MM-dd'T'HH:mm:ss"
                    + (isoCandidate.length() > 19 ? "Z" : "");
            SimpleDateFormat iso = new SimpleDateFormat(pattern, Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            iso.setLenient(false);
            ParsePosition isoPosition = new ParsePosition(0);
            Date parsedIso = iso.parse(isoCandidate, isoPosition);
            // The whole text must be consumed; a leftover or failed parse falls through to date.
            if (parsedIso != null && isoPosition.getIndex() == isoCandidate.length()) {
                return parsedIso.getTime();
            }
        }
        return date(candidate);
    }

    /**
     * Returns epoch milliseconds at UTC midnight for a calendar date, or the value itself for
     * epoch numbers. Empty text, "0" and "null" give -1.
     */
    static long date(String value) {
        if (value == null) return -1;
        value = value.trim();
        if (value.isEmpty() || value.equals("0") || value.equals("null")) return -1;
        if (value.matches("[0-9]{10,13}")) {
            try {
                long number = Long.parseLong(value);
                // Values below 10^11 are taken as seconds, others as milliseconds
                return number < 100000000000L ? number * 1000 : number;
            } catch (Exception ignored) {
                return -1;
            }
        }
        // A bare year such as 1999 is read as 1 January of that year.
        if (value.matches("[12][0-9]{3}")) value += "-01-01";
        // A date-time is cut to its first ten characters, the date part.
        if (value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}[T ].*")) value = value.substring(0, 10);
        // Patterns are tried in order, strictly, and the first one that consumes the whole string
        // wins; if none does, the result is -1.
        String[] patterns = {"yyyy-MM-dd", "yyyy/MM/dd", "dd/MM/yyyy", "dd-MM-yyyy"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date result = format.parse(value, position);
            if (result != null && position.getIndex() == value.length()) return result.getTime();
        }
        return -1;
    }
}
