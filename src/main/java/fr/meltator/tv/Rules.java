/*
 * Small decision helpers for playback. They decide which media are HTTP films or series, where a
 * restarted VOD resumes and when a low-resource mode applies. They also map a rating to an age and
 * check it against a limit, tell which URLs can be queued, and match titles with one typo. Watch
 * is the only part with state: its fields carry the previous sample from one frozen() call to the
 * next.
 */
package fr.meltator.tv;

import java.util.Locale;

final class Rules {
    /** Films et séries servis par une URL HTTP(S). */
    static boolean stream(String kind, String mediaUrl) {
        // The scheme test ignores case, while the kind names must match exactly.
        return ("Films".equals(kind) || "Séries".equals(kind))
            && mediaUrl != null
            && (mediaUrl.regionMatches(true, 0, "https://", 0, 8)
                || mediaUrl.regionMatches(true, 0, "http://", 0, 7));
    }

    /**
     * Un programme TV n’a pas de position de média réutilisable après destruction du
     * lecteur ; un VOD repart donc légèrement avant le dernier point connu.
     */
    static long restartAt(int resume, boolean recovering, boolean live) {
        // Example: resume 12 000 when recovering a VOD gives 7 000, and resume 3 000 gives 0; live
        // playback or a fresh start always gives 0.
        return live || !recovering ? 0L : Math.max(0L, resume - 5_000L);
    }

    /** Mode économe sur un appareil à faible mémoire, ou pour une petite classe mémoire ou un petit tas. */
    static boolean low(boolean lowRamDevice, int memoryClass, long maxMemory) {
        // The heap limit is 128 MiB, 134 217 728 bytes; any one condition is enough.
        return lowRamDevice || memoryClass <= 128 || maxMemory <= 128L * 1024L * 1024L;
    }

    static int age(String rating) {
        if (rating == null) return -1;
        String value = rating.trim().toUpperCase(Locale.ROOT);
        if (value.equals("G") || value.equals("TV-Y") || value.equals("TOUS PUBLICS")) return 0;
        if (value.equals("PG")) return 10;
        if (value.equals("PG-13")) return 13;
        if (value.equals("R") || value.equals("TV-MA") || value.equals("NC-17")) return 18;
        // Values such as TV-14, FR-12, -16, +16 or 16+ give their digits, so FR-12 becomes 12;
        // anything else, including null, gives -1.
        if (!value.matches("(TV-|FR-|[-+])?[0-9]{1,2}\\+?")) return -1;
        return Integer.parseInt(value.replaceAll("[^0-9]", ""));
    }

    /** File locale limitée aux conteneurs compatibles. */
    static boolean canQueue(String mediaUrl) {
        return mediaUrl != null && mediaUrl.matches("(?i)https?://[^?#]+[.](mp4|mkv|avi|mov|m4v|webm|ts|mpeg|mpg)([?#].*)?");
    }

    static boolean permitted(boolean allowed, int maximum, int candidateAge) {
        // With maximum 12 and allowed true, an unknown age of -1 is permitted and 16 is not.
        return allowed && candidateAge <= maximum;
    }

    /** Tolère une seule faute (lettre en trop, manquante, différente ou deux lettres inversées) dans un mot du titre. */
    static boolean near(String needle, String candidate) {
        // Needles under 4 or over 48 characters, or with a space, never match; the comparison is
        // case-sensitive.
        if (candidate == null || needle.length() < 4 || needle.length() > 48 || needle.indexOf(' ') >= 0) return false;
        int end;
        for (int start = 0; start < candidate.length(); start = end + 1) {
            end = candidate.indexOf(' ', start);
            if (end < 0) end = candidate.length();
            // Words whose length differs from the needle by more than one cannot be one edit away
            // and are skipped.
            if (Math.abs((end - start) - needle.length()) > 1) continue;
            int left = 0, right = start, errors = 0;
            while (left < needle.length() && right < end) {
                if (needle.charAt(left) == candidate.charAt(right)) { left++; right++; continue; }
                if (++errors > 1) break;
                // For equal lengths, an adjacent swap counts as one error and skips both
                // characters.
                if ((end - start) == needle.length() && left + 1 < needle.length() && right + 1 < end
                        && needle.charAt(left) == candidate.charAt(right + 1)
                        && needle.charAt(left + 1) == candidate.charAt(right)) { left += 2; right += 2; }
                else {
                    // Otherwise the longer side advances, or both sides on equal length, which
                    // models an extra, missing or different letter.
                    if ((end - start) <= needle.length()) left++;
                    if ((end - start) >= needle.length()) right++;
                }
            }
            // Characters left over on either side also count as errors: needle matrix against the
            // word matri ends with left 5 and right at end, so 0 + 6 - 5 + 0 = 1, a match.
            if (errors + needle.length() - left + end - right <= 1) return true;
        }
        return false;
    }

    /** Détecte une image figée alors que le son continue d’avancer. */
    static class Watch {
        /**
         * last of -1 means there is no previous sample yet.
         */
        int last = -1, frames, sound, stall;
        void reset() { last = -1; stall = 0; }
        boolean frozen(int millis, int decoded, int played) {
            int elapsed = millis - last;
            // Stall time grows only while samples are at most 2 s apart, the decoded-frame count
            // is unchanged and the played count rises; any other sample resets it.
            if (last >= 0 && elapsed > 0 && elapsed <= 2_000
                    && decoded == frames && played > sound) stall += elapsed; else stall = 0;
            last = millis; frames = decoded; sound = played;
            // Samples every 1 000 ms with frames stuck and sound rising report frozen on the sixth
            // sample, at 5 000 ms of stall; with a decoded count of 0 it takes 10 000 ms.
            return stall >= (decoded == 0 ? 10_000 : 5_000);
        }
    }
}
