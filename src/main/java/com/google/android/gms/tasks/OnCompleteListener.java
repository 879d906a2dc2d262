/*
 * Unlike the other listeners, this one fires for every outcome, and it reads the outcome from the
 * task it is handed.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/**
 * Callback handed the finished task; only it is passed in.
 */
public abstract interface OnCompleteListener<TResult>
{
  public abstract void a(@NonNull Task<TResult> paramTask);
}
