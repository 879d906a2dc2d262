package com.google.android.gms.e;

/**
 * Called with the result of a successful task.
 */
public abstract interface d<TResult>
{
  public abstract void a(TResult paramTResult);
}
