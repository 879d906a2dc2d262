/*
 * Single-shot completion. The completion flag c, the result d and the exception e are read and
 * written only while holding monitor a. Each setter takes the lock, refuses a second completion,
 * records the outcome, and then passes the task to b after releasing the lock. Each add-listener
 * overload wraps its listener with the executor, adds it to b, and calls f, so a listener added
 * after completion also gets dispatched. The a setters turn a repeated completion into
 * IllegalStateException, while the b setters report it by returning false.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * The task that TaskCompletionSource hands out. It completes once, with a result or an exception; every listener,
 * whether added before or after that, is queued in s and runs once the task is complete. Nothing
 * here cancels a task.
 */
final class u<TResult>
  extends Task<TResult>
{
  private final Object a = new Object();
  private final s<TResult> b = new s();

  /**
   * Set true at most once, by whichever setter wins the lock first. After that neither d nor e
   * changes again.
   */
  @GuardedBy("mLock")
  private boolean c;
  @GuardedBy("mLock")
  private TResult d;
  @GuardedBy("mLock")
  private Exception e;

  @NonNull
  @Override
  public final Task<TResult> a(@NonNull Executor paramExecutor, @NonNull OnCanceledListener paramOnCanceledListener)
  {
    this.b.a(new j(paramExecutor, paramOnCanceledListener));
    f();
    return this;
  }

  @NonNull
  @Override
  public final Task<TResult> a(@NonNull Executor paramExecutor, @NonNull OnCompleteListener<TResult> paramOnCompleteListener)
  {
    this.b.a(new l(paramExecutor, paramOnCompleteListener));
    f();
    return this;
  }

  @NonNull
  @Override
  public final Task<TResult> a(@NonNull Executor paramExecutor, @NonNull OnFailureListener paramOnFailureListener)
  {
    this.b.a(new n(paramExecutor, paramOnFailureListener));
    f();
    return this;
  }

  @NonNull
  @Override
  public final Task<TResult> a(@NonNull Executor paramExecutor, @NonNull OnSuccessListener<? super TResult> paramOnSuccessListener)
  {
    this.b.a(new p(paramExecutor, paramOnSuccessListener));
    f();
    return this;
  }

  @Nullable
  @Override
  public final Exception e()
  {
    synchronized (this.a)
    {
      return this.e;
    }
  }

  /**
   * The result of a successful task; a task not yet complete or failed has none to give.
   */
  @Nullable
  @Override
  public final TResult d()
  {
    synchronized (this.a)
    {
      if (!this.c)
        throw new IllegalStateException("Task is not yet complete");
      // The completion check comes first, so an unfinished task reports "not yet complete" and
      // never "failed".
      if (this.e != null)
        throw new IllegalStateException("Task failed", this.e);
      return this.d;
    }
  }

  @Override
  public final boolean c()
  {
    // Always false, so Tasks.b never throws CancellationException for this type.
    return false;
  }

  @Override
  public final boolean a()
  {
    synchronized (this.a)
    {
      return this.c;
    }
  }

  @Override
  public final boolean b()
  {
    synchronized (this.a)
    {
      // Success is judged by e being null, not by d. A task completed with a null result therefore
      // still counts as successful.
      return this.c && this.e == null;
    }
  }

  public final void a(TResult paramTResult)
  {
    if (!b(paramTResult))
      throw new IllegalStateException("Task is already complete");
  }

  public final void a(@NonNull Exception paramException)
  {
    if (!b(paramException))
      throw new IllegalStateException("Task is already complete");
  }

  /**
   * Returns false, and changes nothing, when the task is already complete.
   */
  public final boolean b(TResult paramTResult)
  {
    // Once a caller has seen false here, it must not expect its value to be stored. For example,
    // completing with "x" after an earlier failure leaves e set and d null.
    synchronized (this.a)
    {
      if (this.c)
        return false;
      this.c = true;
      this.d = paramTResult;
    }
    // Dispatch runs after the lock is released, so listeners and their executors never run while
    // holding a.
    this.b.a(this);
    return true;
  }

  public final boolean b(@NonNull Exception paramException)
  {
    // Rejected before the lock is taken. A null exception would otherwise mark the task complete
    // with e still null, and b() would then report success.
    com.google.android.gms.common.internal.Preconditions.checkNotNull(paramException, "Exception must not be null");
    synchronized (this.a)
    {
      if (this.c)
        return false;
      this.c = true;
      this.e = paramException;
    }
    this.b.a(this);
    return true;
  }

  /**
   * Runs the queued listeners if the task is already complete.
   */
  private void f()
  {
    // Only the completion check is made under the lock. Dispatch happens outside it, just as in
    // the setters.
    synchronized (this.a)
    {
      if (!this.c)
        return;
    }
    this.b.a(this);
  }
}
