/*
 * Works like the cancel runner, but it hands the listener the task itself, and the task is
 * captured when the runner is built. The listener reads the outcome from that task.
 */
package com.google.android.gms.tasks;

/**
 * Runs the complete listener of l on its executor.
 */
final class m<TResult>
  implements Runnable
{
  private final l<TResult> a;
  private final Task<TResult> b;

  m(l<TResult> paramListener, Task<TResult> paramTask)
  {
    this.a = paramListener;
    this.b = paramTask;
  }

  @Override
  public final void run()
  {
    OnCompleteListener<TResult> localListener;
    synchronized (this.a.b)
    {
      localListener = this.a.c;
    }
    if (localListener != null)
      localListener.a(this.b);
  }
}
