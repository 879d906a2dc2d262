/*
 * The parameter type is the task's result type itself.
 */
package com.google.android.gms.tasks;

/**
 * Called with the result of a successful task.
 */
public abstract interface OnSuccessListener<TResult>
{
  public abstract void a(TResult paramTResult);
}
