// Stand-in for libVLC's IMedia: the statistics and tracks that the stand-in player counts while
// it reads a stream (bytes read; one picture and one audio buffer counted per 64 KiB block).
package org.videolan.libvlc.interfaces;

public class IMedia {
    public static class Stats {
        public int displayedPictures, lostPictures, playedAbuffers, readBytes, demuxCorrupted, demuxDiscontinuity;
    }
    public static class Track { public int id; public String codec; }
    public static class VideoTrack extends Track { public int width, height; }
    public static class AudioTrack extends Track { }

    public final Stats stats = new Stats();

    public Stats getStats() {
        Stats copy = new Stats();
        copy.displayedPictures = stats.displayedPictures; copy.playedAbuffers = stats.playedAbuffers; copy.readBytes = stats.readBytes;
        return copy;
    }
    public int getTrackCount() { return 0; }
    public Track getTrack(int index) { return null; }
    public void release() { }
}
