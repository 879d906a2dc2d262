/*
 * Lets a background thread wait for a task synchronously. The public a refuses to run on the main
 * thread and returns at once for a task that is already finished. Otherwise it registers one latch
 * for all three outcomes, blocks until one of them fires, and then b turns the task's final state
 * into a returned result or a thrown exception.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * Blocking wait for a task.
 */
public final class Tasks
{
  /**
   * Precondition: the task is done. Success returns the result, canceled throws
   * CancellationException, otherwise the stored exception is wrapped in ExecutionException.
   */
  private static <TResult> TResult b(Task<TResult> paramTask)
    throws ExecutionException
  {
    // Success is tested first, then cancellation. A u never reports cancellation, so a failed u
    // always ends in ExecutionException wrapping its stored exception.
    if (paramTask.b())
      return paramTask.d();
    if (paramTask.c())
      throw new CancellationException("Task is already canceled");
    throw new ExecutionException(paramTask.e());
  }

  /**
   * All three listeners use the inline executor, so the latch is released on whichever thread
   * finishes the task and no other thread has to run.
   */
  private static void a(Task<?> paramTask, Tasks.b_2 paramBlockingCallbacks)
  {
    // The casts choose the overload: b_2 matches the cancel, failure and success parameter types
    // at once, so a call without a cast would be ambiguous and would not compile.
    paramTask.a(TaskExecutors.b, (OnSuccessListener) paramBlockingCallbacks);
    paramTask.a(TaskExecutors.b, (OnFailureListener) paramBlockingCallbacks);
    paramTask.a(TaskExecutors.b, (OnCanceledListener) paramBlockingCallbacks);
  }

  /**
   * Blocks the caller until the task is done. A task that is already complete returns without any
   * listener being registered.
   */
  public static <TResult> TResult a(@NonNull Task<TResult> paramTask)
    throws InterruptedException, ExecutionException
  {
    // Checked before the null check on the task.
    com.google.android.gms.common.internal.Preconditions.checkNotMainThread();
    com.google.android.gms.common.internal.Preconditions.checkNotNull(paramTask, "Task must not be null");
    if (paramTask.a())
      return b(paramTask);
    // A fresh latch for each call, so concurrent waits on the same task never share a count.
    Tasks.a_2 localBlockingListener = new Tasks.a_2();
    a(paramTask, localBlockingListener);
    // Exactly one of success, failure or cancel fires, so a count of one is enough; this wait can
    // throw InterruptedException.
    localBlockingListener.b();
    // Reads the state again after the wait, when the task is finished, so b's precondition holds.
    return b(paramTask);
  }

  /**
   * Joins the three listener types so that one object can be registered for every outcome. The
   * success side takes Object, so it fits a task of any result type.
   */
  interface b_2
    extends OnCanceledListener, OnFailureListener, OnSuccessListener<Object>
  {
  }

  /**
   * One-shot latch released by any of the three outcomes.
   */
  private static final class a_2
    implements Tasks.b_2
  {
    private final CountDownLatch a = new CountDownLatch(1);

    @Override
    public final void a()
    {
      // A countDown once the count is already zero does nothing, so a second outcome firing would
      // be harmless.
      this.a.countDown();
    }

    @Override
    public final void a(@NonNull Exception paramException)
    {
      this.a.countDown();
    }

    @Override
    public final void a(Object paramObject)
    {
      this.a.countDown();
    }

    public final void b()
      throws InterruptedException
    {
      // There is no timeout, so a task that never finishes blocks the caller until it is
      // interrupted.
      this.a.await();
    }
  }
}
