/*
 * Flags a frozen picture from periodic samples: while the displayed-picture count stays the same
 * and decoded audio grows, elapsed time adds up, and sample reports true once it reaches five
 * seconds.
 */
package fr.meltator.tv;

/** Détecte une image vidéo figée alors que l'audio continue à avancer. */
final class FrameWatch {
  private static final long MAX_STALL_MS = 5_000L;
  private static final long MAX_SAMPLE_GAP_MS = 2_000L;

  private long last = -1L;
  private int pictures;
  private int audio;
  private long stalled;

  void reset() {
    // With last at -1 the next sample cannot count as freezing, so the old counts need no
    // clearing.
    last = -1L;
    stalled = 0L;
  }

  boolean sample(long now, int displayedPictures, int decodedAudio) {
    long elapsed = now - last;
    boolean freezing = last >= 0L
      && elapsed > 0L
      && elapsed <= MAX_SAMPLE_GAP_MS
      && displayedPictures > 0
      && displayedPictures == pictures
      && decodedAudio > audio;
    // Any sample that is not freezing sets the stall back to zero.
    stalled = freezing ? stalled + elapsed : 0L;
    last = now;
    pictures = displayedPictures;
    audio = decodedAudio;
    return stalled >= MAX_STALL_MS;
  }
}
