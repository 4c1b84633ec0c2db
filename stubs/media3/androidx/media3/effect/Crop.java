// Stand-in for androidx.media3's Crop effect: the kept part of the frame, each bound from -1 to 1.
// No renderer is rebuilt here, so frames are not cropped (see the Transformer stand-in).
package androidx.media3.effect;

public final class Crop {
  public final float left, right, bottom, top;
  public Crop(float left, float right, float bottom, float top) { this.left = left; this.right = right; this.bottom = bottom; this.top = top; }
}
