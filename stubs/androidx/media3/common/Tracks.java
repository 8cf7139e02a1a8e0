// Stand-in for Media3's Tracks: the groups of the current stream and which tracks are selected.
package androidx.media3.common;

import java.util.List;

public class Tracks {
    final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }
    public List<Group> getGroups() { return groups; }

    public boolean containsType(int type) {
        for (Group g : groups) if (g.getType() == type) return true;
        return false;
    }

    public boolean isTypeSelected(int type) {
        for (Group g : groups) for (int i = 0; g.getType() == type && i < g.length; i++) if (g.isTrackSelected(i)) return true;
        return false;
    }

    public static class Group {
        public final int length;
        final TrackGroup group;
        final boolean[] selected;

        public Group(TrackGroup group, boolean[] selected) { this.group = group; this.selected = selected; length = group.formats.length; }
        public int getType() { return group.type; }
        /**
         * Every track counts as supported in this stub, whereas Media3 reports each track's actual
         * support level.
         */
        public boolean isTrackSupported(int index) { return true; }
        public boolean isTrackSelected(int index) { return selected[index]; }
        public Format getTrackFormat(int index) { return group.formats[index]; }
        public TrackGroup getMediaTrackGroup() { return group; }
    }
}
