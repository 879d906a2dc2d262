package com.google.android.gms.e;

/**
 * Called when the task was canceled.
 */
public abstract interface a_2
{
  public abstract void a();
}
