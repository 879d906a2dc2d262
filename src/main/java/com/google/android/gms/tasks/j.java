/*
 * Relays a task to a cancel listener. Only when the task's c() reports true and the listener field
 * is still set under the lock does it post a new k, built from this object, to the executor.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class j<TResult>
  implements r<TResult>
{
  final Object b = new Object();

  @GuardedBy("mLock")
  OnCanceledListener c;
  private final Executor a;

  public j(@NonNull Executor paramExecutor, @NonNull OnCanceledListener paramOnCanceledListener)
  {
    this.a = paramExecutor;
    this.c = paramOnCanceledListener;
  }

  @Override
  public final void a(@NonNull Task paramTask)
  {
    if (paramTask.c())
    {
      synchronized (this.b)
      {
        if (this.c == null)
          return;
      }
      this.a.execute(new k(this));
    }
  }
}
