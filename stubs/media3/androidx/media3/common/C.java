// Stand-in for androidx.media3's C (no reachable registry serves media3): the two constants the app reads.
package androidx.media3.common;

public final class C {
  public static final int LENGTH_UNSET = -1;
  public static final int RESULT_END_OF_INPUT = -1;
  private C() {}
}
