/*
 * Called with no task, so it cannot read the result or state.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/**
 * Called with the exception the task failed with.
 */
public abstract interface OnFailureListener
{
  public abstract void a(@NonNull Exception paramException);
}
