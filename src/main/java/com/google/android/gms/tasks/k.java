/*
 * Copies the listener reference while holding j's field b as the monitor, then calls the listener
 * after releasing it, so the callback never runs under that lock.
 */
package com.google.android.gms.tasks;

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
    OnCanceledListener localListener;
    synchronized (this.a.b)
    {
      localListener = this.a.c;
    }
    if (localListener != null)
      localListener.a();
  }
}
