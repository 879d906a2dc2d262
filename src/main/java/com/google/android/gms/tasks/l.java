/*
 * Relays every task, whatever its state, to a complete listener. If the listener field is still
 * set under the lock, it posts an m built from this object and the task to the executor.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class l<TResult>
  implements r<TResult>
{
  final Object b = new Object();

  @GuardedBy("mLock")
  OnCompleteListener<TResult> c;
  private final Executor a;

  public l(@NonNull Executor paramExecutor, @NonNull OnCompleteListener<TResult> paramOnCompleteListener)
  {
    this.a = paramExecutor;
    this.c = paramOnCompleteListener;
  }

  @Override
  public final void a(@NonNull Task<TResult> paramTask)
  {
    synchronized (this.b)
    {
      if (this.c == null)
        return;
    }
    this.a.execute(new m(this, paramTask));
  }
}
