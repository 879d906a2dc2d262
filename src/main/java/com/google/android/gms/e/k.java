package com.google.android.gms.e;

/**
 * Runs the cancel listener of j on its executor; a listener cleared meanwhile is skipped.
 */
final class k
  implements Runnable
{
  private final j<?> a;

  k(j<?> paramListener)
  {
    this.a = paramListener;
  }

  @Override
  public final void run()
  {
    a_2 localListener;
    synchronized (this.a.b)
    {
      localListener = this.a.c;
    }
    if (localListener != null)
      localListener.a();
  }
}
