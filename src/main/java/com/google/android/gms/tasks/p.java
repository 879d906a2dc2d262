/*
 * Relays a task to a success listener only when its b() reports true. If the listener field is
 * still set under the lock, it posts a q with this object and the task to the executor.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class p<TResult>
  implements r<TResult>
{
  final Object b = new Object();

  @GuardedBy("mLock")
  OnSuccessListener<? super TResult> c;
  private final Executor a;

  public p(@NonNull Executor paramExecutor, @NonNull OnSuccessListener<? super TResult> paramOnSuccessListener)
  {
    this.a = paramExecutor;
    this.c = paramOnSuccessListener;
  }

  @Override
  public final void a(@NonNull Task<TResult> paramTask)
  {
    if (paramTask.b())
    {
      synchronized (this.b)
      {
        if (this.c == null)
          return;
      }
      this.a.execute(new q(this, paramTask));
    }
  }
}
