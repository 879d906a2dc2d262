package com.google.android.gms.e;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

public abstract class f<TResult>
{
  /**
   * Default throws, so a subclass must override to support cancel listeners.
   */
  @NonNull
  public f<TResult> a(@NonNull Executor paramExecutor, @NonNull a_2 paramOnCanceledListener)
  {
    throw new UnsupportedOperationException("addOnCanceledListener is not implemented");
  }

  /**
   * Default throws unless a subclass overrides it.
   */
  @NonNull
  public f<TResult> a(@NonNull Executor paramExecutor, @NonNull b_2<TResult> paramOnCompleteListener)
  {
    throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
  }

  @NonNull
  public abstract f<TResult> a(@NonNull Executor paramExecutor, @NonNull c paramOnFailureListener);

  @NonNull
  public abstract f<TResult> a(@NonNull Executor paramExecutor, @NonNull d<? super TResult> paramOnSuccessListener);

  @Nullable
  public abstract Exception e();

  @Nullable
  public abstract TResult d();

  /**
   * c, a and b are separate state flags; i.b reads b as success and c as canceled, and treats
   * anything else as failure.
   */
  public abstract boolean c();

  public abstract boolean a();

  public abstract boolean b();
}
