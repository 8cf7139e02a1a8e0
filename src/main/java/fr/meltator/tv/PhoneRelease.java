/*
 * Strictly parses a positive count and compares counts for a path containing "Phone".
 */
package fr.meltator.tv;

final class PhoneRelease {
    static int parse(String value, long maximum) {
        // At most nine digits with no leading zero keeps parseInt within int range.
        if (value == null || !value.matches("[1-9][0-9]{0,8}") || maximum <= 0L || maximum > 262_144_000L || Integer.parseInt(value) > maximum) throw new IllegalArgumentException();
        return Integer.parseInt(value);
    }
    static boolean matches(String path, int expected, int actual) {
        return path != null && path.contains("Phone") && expected == actual && actual > 0;
    }
}
