// Stand-in for Media3's TrackSelectionParameters: preferred languages, disabled track types and
// chosen tracks, which the stand-in ExoPlayer applies to its track list.
package androidx.media3.common;

import java.util.HashMap;
import java.util.HashSet;

public class TrackSelectionParameters {
    public final String preferredAudioLanguage, preferredTextLanguage;
    public final HashSet<Integer> disabledTrackTypes;
    public final HashMap<Integer, TrackSelectionOverride> overrides;

    TrackSelectionParameters(Builder b) {
        preferredAudioLanguage = b.audio; preferredTextLanguage = b.text;
        disabledTrackTypes = new HashSet<>(b.disabled); overrides = new HashMap<>(b.overrides);
    }

    public TrackSelectionParameters() { this(new Builder()); }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.audio = preferredAudioLanguage; b.text = preferredTextLanguage;
        b.disabled.addAll(disabledTrackTypes); b.overrides.putAll(overrides);
        return b;
    }

    public static class Builder {
        String audio, text;
        final HashSet<Integer> disabled = new HashSet<>();
        final HashMap<Integer, TrackSelectionOverride> overrides = new HashMap<>();

        public Builder setPreferredAudioLanguage(String language) { audio = language; return this; }
        public Builder setPreferredTextLanguage(String language) { text = language; return this; }
        public Builder setTrackTypeDisabled(int type, boolean off) { if (off) disabled.add(type); else disabled.remove(type); return this; }
        public Builder clearOverridesOfType(int type) { overrides.remove(type); return this; }
        /**
         * Overrides are keyed by track type in this stub, so each type holds one. Media3 keys them
         * by track group, though its setOverrideForType also replaces existing overrides of that
         * type.
         */
        public Builder setOverrideForType(TrackSelectionOverride override) { overrides.put(override.mediaTrackGroup.type, override); return this; }
        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
