/*
 * Relays a task to a failure listener only when both its b() and c() report false. Then, if the
 * listener field is still set under the lock, it posts an o with this object and the task to the
 * executor.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class n<TResult>
  implements r<TResult>
{
  final Object b = new Object();

  @GuardedBy("mLock")
  OnFailureListener c;
  private final Executor a;

  public n(@NonNull Executor paramExecutor, @NonNull OnFailureListener paramOnFailureListener)
  {
    this.a = paramExecutor;
    this.c = paramOnFailureListener;
  }

  @Override
  public final void a(@NonNull Task<TResult> paramTask)
  {
    if (!paramTask.b() && !paramTask.c())
    {
      synchronized (this.b)
      {
        if (this.c == null)
          return;
      }
      this.a.execute(new o(this, paramTask));
    }
  }
}
