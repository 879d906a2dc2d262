/*
 * Producer side of a task: it wraps one u, hands it out typed only as Task, and completes it once.
 * The a overloads throw when the task is already finished, while the b overloads return false
 * instead.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/**
 * Owns the task it hands out; callers finish it through the a and b overloads here.
 */
public class TaskCompletionSource<TResult>
{
  /**
   * Created with the source and never replaced, so every call to a() returns the same task.
   */
  private final u<TResult> a = new u();

  @NonNull
  public Task<TResult> a()
  {
    return this.a;
  }

  public void a(@NonNull Exception paramException)
  {
    this.a.a(paramException);
  }

  public void a(TResult paramTResult)
  {
    this.a.a(paramTResult);
  }

  /**
   * Return value is passed straight back from u.b.
   */
  public boolean b(@NonNull Exception paramException)
  {
    return this.a.b(paramException);
  }

  public boolean b(TResult paramTResult)
  {
    return this.a.b(paramTResult);
  }
}
