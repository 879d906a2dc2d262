package com.google.android.gms.e;

import android.support.annotation.NonNull;

/**
 * Callback handed the finished task; only it is passed in.
 */
public abstract interface b_2<TResult>
{
  public abstract void a(@NonNull f<TResult> paramTask);
}
