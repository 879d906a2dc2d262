/*
 * Holds the two shared executors used to run task callbacks: one runs them inline and one posts
 * them to the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

public final class TaskExecutors
{
  /**
   * Runs work on the calling thread at once.
   */
  static final Executor b = new t();
  /**
   * Posts every runnable to the main looper, so callbacks run on the UI thread.
   */
  public static final Executor a = new a_2();

  private static final class a_2
    implements Executor
  {
    private final Handler a;

    public a_2()
    {
      // Bound to the main looper, not to the looper of the thread that creates it, so it posts to
      // the UI thread even when built on a background thread.
      this.a = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void execute(@NonNull Runnable paramRunnable)
    {
      this.a.post(paramRunnable);
    }
  }
}
