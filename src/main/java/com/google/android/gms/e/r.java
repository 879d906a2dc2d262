package com.google.android.gms.e;

import android.support.annotation.NonNull;

abstract interface r<TResult>
{
  public abstract void a(@NonNull f<TResult> paramTask);
}
