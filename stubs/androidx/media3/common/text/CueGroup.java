// Stand-in for Media3's CueGroup: the subtitles shown at one time.
package androidx.media3.common.text;

import java.util.List;

public class CueGroup {
    public final List<Cue> cues;

    public CueGroup(List<Cue> cues) { this.cues = cues; }
}
