/*
 * Queues listeners and hands a task to each queued one once. a(r) adds under the lock, creating
 * the queue lazily, and a(Task) drains it. Flag c lets only one thread drain at a time; others
 * return at once, and the draining thread also runs listeners added meanwhile. Listeners run
 * outside the lock.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class s<TResult>
{

    @GuardedBy("mLock")
    private Queue<r<TResult>> b;
    private final Object a = new Object();

    @GuardedBy("mLock")
    private boolean c;

    public final void a(@NonNull r<TResult> taskListener)
    {
        synchronized (a)
        {
            if (b == null)
                b = new ArrayDeque();
            b.add(taskListener);
            return;
        }
    }

    public final void a(@NonNull Task<TResult> task)
    {
        synchronized (a)
        {
            if (b == null || c)
                return;
            c = true;
        }//synchronized
        while (true)
        {
            r<TResult> taskListener;
            synchronized (a)
            {
                taskListener = b.poll();
                if (taskListener == null)
                    c = false;
            }//synchronized

            if (taskListener != null)
            {
                taskListener.a(task);
                continue;
            }
            return;
        }
    }
}
