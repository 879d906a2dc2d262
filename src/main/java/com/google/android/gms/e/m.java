package com.google.android.gms.e;

/**
 * Runs the complete listener of l on its executor.
 */
final class m<TResult>
  implements Runnable
{
  private final l<TResult> a;
  private final f<TResult> b;

  m(l<TResult> paramListener, f<TResult> paramTask)
  {
    this.a = paramListener;
    this.b = paramTask;
  }

  @Override
  public final void run()
  {
    b_2<TResult> localListener;
    synchronized (this.a.b)
    {
      localListener = this.a.c;
    }
    if (localListener != null)
      localListener.a(this.b);
  }
}
