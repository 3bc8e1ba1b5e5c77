package barcode.qr;

import com.google.zxing.ResultPoint;

/**
 * <p>Corrects mirror result points.</p>
 */
public final class MirrorCorrector {

  private final boolean mirrored;

  MirrorCorrector(boolean mirrored) {
    this.mirrored = mirrored;
  }
  
  /**
   * Swaps points[0] and points[2] only when mirrored and at least three points are present. A null
   * or shorter array is left untouched.
   */
  public void unmirror(ResultPoint[] points) {
    if (mirrored && points != null && points.length >= 3) {
      ResultPoint bottomLeft = points[0];
      points[0] = points[2];
      points[2] = bottomLeft;
        // No need to 'fix' top-right and alignment pattern
    }
  }
}
