/*
 * A callback with no arguments; the blocking latch in Tasks implements it together with the
 * failure and success callbacks.
 */
package com.google.android.gms.tasks;

/**
 * Called when the task was canceled.
 */
public abstract interface OnCanceledListener
{
  public abstract void a();
}
