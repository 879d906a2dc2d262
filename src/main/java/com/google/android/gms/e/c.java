package com.google.android.gms.e;

import android.support.annotation.NonNull;

/**
 * Called with the exception the task failed with.
 */
public abstract interface c
{
  public abstract void a(@NonNull Exception paramException);
}
