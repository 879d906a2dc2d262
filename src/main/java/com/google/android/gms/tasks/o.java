/*
 * Reads the exception from the task at run time. checkNotNull raises an error with the message
 * "Failed task has no exception" if the failed task stores none, so the listener is never handed a
 * null exception.
 */
package com.google.android.gms.tasks;

/**
 * Runs the failure listener of n on its executor with the task's exception.
 */
final class o<TResult>
  implements Runnable
{
  private final n<TResult> a;
  private final Task<TResult> b;

  o(n<TResult> paramListener, Task<TResult> paramTask)
  {
    this.a = paramListener;
    this.b = paramTask;
  }

  @Override
  public final void run()
  {
    OnFailureListener localListener;
    synchronized (this.a.b)
    {
      localListener = this.a.c;
    }
    if (localListener != null)
      localListener.a(com.google.android.gms.common.internal.Preconditions.checkNotNull(this.b.e(), "Failed task has no exception"));
  }
}
