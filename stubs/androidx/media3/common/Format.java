// Stand-in for Media3's Format: the description of one track.
package androidx.media3.common;

public class Format {
    public final String label, language, sampleMimeType;

    public Format(String label, String language, String sampleMimeType) { this.label = label; this.language = language; this.sampleMimeType = sampleMimeType; }
}
