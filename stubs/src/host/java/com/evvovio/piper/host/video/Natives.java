// Stand-in for what the video stack's native libraries share (no .so here): the handles their
// create calls hand back to Java, and their threads.
package com.evvovio.piper.host.video;

import java.util.concurrent.atomic.AtomicLong;

/** Handles of the native stand-ins' contexts: never 0, which the Java side reads as "none". */
final class Natives {
    private static final AtomicLong LAST = new AtomicLong(0x1000);

    private Natives() {
    }

    static long handle() {
        return LAST.incrementAndGet();
    }

    static Thread daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
