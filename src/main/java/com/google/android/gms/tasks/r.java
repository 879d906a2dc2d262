package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

abstract interface r<TResult>
{
  public abstract void a(@NonNull Task<TResult> paramTask);
}
