// Stand-in for androidx.media3's Composition: what an export was made of, handed to the listener.
package androidx.media3.transformer;

public final class Composition {
  Composition() {}
}
