/*
 * Base type of an asynchronous result. Listeners are registered per outcome, each together with
 * the Executor that will run it, and each registration returns the task so that calls can chain.
 * Cancel and complete registration throw unless a subclass overrides them, while failure and
 * success registration and the state reads are abstract. e and d give the stored exception and
 * result, and the flags a, b and c report the task's state.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

public abstract class Task<TResult>
{
  /**
   * Default throws, so a subclass must override to support cancel listeners.
   */
  @NonNull
  public Task<TResult> a(@NonNull Executor paramExecutor, @NonNull OnCanceledListener paramOnCanceledListener)
  {
    throw new UnsupportedOperationException("addOnCanceledListener is not implemented");
  }

  /**
   * Default throws unless a subclass overrides it.
   */
  @NonNull
  public Task<TResult> a(@NonNull Executor paramExecutor, @NonNull OnCompleteListener<TResult> paramOnCompleteListener)
  {
    throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
  }

  @NonNull
  public abstract Task<TResult> a(@NonNull Executor paramExecutor, @NonNull OnFailureListener paramOnFailureListener);

  @NonNull
  public abstract Task<TResult> a(@NonNull Executor paramExecutor, @NonNull OnSuccessListener<? super TResult> paramOnSuccessListener);

  @Nullable
  public abstract Exception e();

  @Nullable
  public abstract TResult d();

  /**
   * c, a and b are separate state flags; Tasks.b reads b as success and c as canceled, and treats
   * anything else as failure.
   */
  public abstract boolean c();

  public abstract boolean a();

  public abstract boolean b();
}
