/*
 * Chooses the decoder engine and judges playback health from frame counters, with no Android
 * dependency. The constructor picks the first engine, codec and failure can move it later, and
 * alternate allows a single switch and only in automatic mode. sample turns periodic counter
 * readings into five-second windows and returns a verdict that Duo acts on.
 */
package fr.meltator.tv;

import java.util.Locale;

/** Deterministic backend-selection policy, isolated from Android. */
final class DuoPolicy {
    static final int AUTO = 0;
    static final int VLC = 1;
    static final int EXO = 2;

    final int mode;
    final int known;
    int engine;
    boolean switched;
    boolean probed, codecSelection;

    int last = -1, frames, lost, elapsed, bad, good;

    DuoPolicy(int mode, int known, String content) {
        this.mode = mode;
        this.known = known;
        // A fixed mode wins; in automatic mode a learned engine comes next, and otherwise an HEVC,
        // AV1 or VP9 label starts on EXO, e.g. Film H.265 becomes film h265 and picks EXO.
        engine = mode == AUTO ? (known != AUTO ? known : (modern(content) ? EXO : VLC)) : mode;
    }

    static boolean modern(String label) {
        // Dots are removed so that h.265 and x.265 also match; a null label matches nothing.
        String s = label == null ? "" : label.toLowerCase(Locale.ROOT).replace(".", "");
        return s.contains("hevc") || s.contains("h265") || s.contains("x265")
                || s.contains("hvc1") || s.contains("hev1")
                || s.contains("av01") || s.contains("av1")
                || s.contains("vp9");
    }

    /** Switches from VLC to Media3 once when VLC reports an HEVC, AV1 or VP9 track. */
    boolean codec(String codec) {
        // alternate() is evaluated last, so the engine flips to EXO and switched is set only when
        // every other check passes.
        if (probed || known != AUTO || engine != VLC || !modern(codec) || !alternate()) return false;
        codecSelection = true;
        probed = true;
        return true;
    }

    /** Returns to VLC after a codec-driven switch, otherwise tries the other engine once. */
    boolean failure() {
        // After a codec-driven switch, a failure returns to VLC even though switched already
        // blocks alternate; clearing the flag limits this to once.
        if (codecSelection) {
            codecSelection = false;
            engine = VLC;
            return true;
        }
        return alternate();
    }

    boolean alternate() {
        if (mode != AUTO || switched) return false;
        engine = engine == VLC ? EXO : VLC;
        switched = true;
        return true;
    }

    void reset() {
        last = -1;
        bad = good = 0;
    }

    /** Returns -1 to switch, 1 after four healthy windows, otherwise 0. */
    int sample(int time, int rendered, int dropped) {
        int delta = time - last;
        // Sets a new baseline on the first sample, when time goes backwards or jumps by more than
        // 2.5 s, or when either counter drops.
        if (last < 0 || delta <= 0 || delta > 2_500 || rendered < frames || dropped < lost) {
            frames = rendered;
            lost = dropped;
            good = bad = elapsed = 0;
            last = time;
            return 0;
        }
        elapsed += delta;
        last = time;
        if (elapsed < 5_000) return 0;

        int drops = dropped - lost;
        int total = (rendered - frames) + drops;
        frames = rendered;
        lost = dropped;
        elapsed = 0;
        // A window of at least 40 frames is bad at 10% drops or more and good at 5% or less, e.g.
        // 120 shown and 20 dropped gives 200 ≥ 140, which is bad; windows in between reset both
        // streaks, and the long products keep the multiplication from overflowing int.
        bad = total >= 40 && drops * 10L >= total ? bad + 1 : 0;
        good = total >= 40 && drops * 20L <= total ? good + 1 : 0;
        if (bad >= 2) return -1;
        // good equals 4 only once per streak, so 1 is returned a single time until the streak
        // breaks.
        return good == 4 ? 1 : 0;
    }
}
