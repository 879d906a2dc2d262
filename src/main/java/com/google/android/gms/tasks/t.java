/*
 * Executor that runs each runnable on the calling thread before execute returns.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

final class t
        implements Executor
{
    @Override
    public final void execute(@NonNull Runnable paramRunnable)
    {
        paramRunnable.run();
    }
}
