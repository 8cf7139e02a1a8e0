/*
 * Picks neighbouring live rows with wraparound, and decides whether playback should resume.
 */
package fr.meltator.tv;

import java.util.List;

final class LiveOrder {
    static <T> T next(List<T> rows, T selected, int direction) {
        int index = rows.indexOf(selected), size = rows.size();
        if (index < 0 || size < 2) return null;
        // The modulo wraps both ways, so with five rows, index 0 and direction -1 select index 4.
        return rows.get((index + size + (direction % size)) % size);
    }

    static boolean resume(boolean stopped, long contentId, int position, int duration) {
        return !stopped && contentId < 0 && position > 0 && (duration <= 0 || position < duration - 10_000);
    }
}
