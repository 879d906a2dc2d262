/*
 * Reads the result only when the runner runs, not when it is built. On a u, d() throws unless the
 * task completed without an exception, so this runner must only be queued for a task that
 * succeeded.
 */
package com.google.android.gms.tasks;

/**
 * Runs the success listener of p on its executor with the task's result.
 */
final class q<TResult>
  implements Runnable
{
  private final p<TResult> a;
  private final Task<TResult> b;

  q(p<TResult> paramListener, Task<TResult> paramTask)
  {
    this.a = paramListener;
    this.b = paramTask;
  }

  @Override
  public final void run()
  {
    OnSuccessListener<? super TResult> localListener;
    synchronized (this.a.b)
    {
      localListener = this.a.c;
    }
    if (localListener != null)
      localListener.a(this.b.d());
  }
}
