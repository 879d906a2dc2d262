/*
 * Measures named intervals and logs them at debug level. start records the current time under a
 * name, finish removes it and logs "@timer" with the elapsed milliseconds, and cancel removes it
 * without logging. start, finish and cancel first drop entries older than timeoutMillis (five
 * minutes by default), logging an error for each. Names are map keys, so intervals that overlap
 * need distinct names; starting an existing name overwrites its start time.
 */
package com.evvovio.piper.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class PerformanceTimer
{
    private Logger logger;
    private int timeoutMillis;
    private Map<String, Long> startTimes;

    public PerformanceTimer(Logger logger, int timeoutMillis)
    {
        this.logger = logger;
        this.timeoutMillis = timeoutMillis;
        startTimes = new ConcurrentHashMap<>();
    }

    public PerformanceTimer(Logger logger)
    {
        this(logger, 5 * 60 * 1000); // 5 minutes
    }

    public void startFormatted(String nameFormat, Object... args)
    {
        start(String.format(Locale.US, nameFormat, args));
    }

    public void finishFormatted(String nameFormat, Object... args)
    {
        finish(String.format(Locale.US, nameFormat, args));
    }

    public synchronized void start(String name)
    {
        expireStaleTimers();

        logger.debug("starting timer for {}", name);

        Long start = startTimes.put(name, System.currentTimeMillis());
        if (start != null)
        {
            logger.debug("timer for {} already existed. it was overwritten.", name);
        }
    }

    public synchronized void finish(String name)
    {
        expireStaleTimers();

        logger.debug("finishing timer for {}", name);

        Long start = startTimes.remove(name);
        // This branch covers a name that was never started, was already finished, or was expired
        // by the sweep just above.
        if (start == null || start <= 0)
        {
            logger.debug("finish Timing failed for {} because start=={}", name, start);
        }
        else
        {
            // tag is the leading portion of the timer name that goes up to an optional #
            String tag = name;
            // Example: "Load#42" logs under the tag "Load". A '#' at index 0 keeps the full name,
            // because the check requires a position greater than 0.
            int poundLocation = name.indexOf('#');
            if (poundLocation > 0)
            {
                tag = name.substring(0, poundLocation);
            }
            logger.debug("@timer {} {}ms", tag, System.currentTimeMillis() - start);
        }
    }

    public synchronized void cancel(String name)
    {
        expireStaleTimers();

        Long start = startTimes.remove(name);
        if (start != null)
        {
            logger.debug("canceled timer {}", name);
        }
    }

    public void count(String tag)
    {
        logger.debug("@counter {}", tag);
    }

    private synchronized void expireStaleTimers()
    {
        final int MIN_SIZE = 0; // only expire if there are at least this many events
        // With MIN_SIZE at 0 the check always passes, so the sweep runs on every start, finish and
        // cancel.
        if (startTimes.size() >= MIN_SIZE)
        {
            // Iterates over a copy of the keys so that entries can be removed during the loop.
            List<String> allNames = new ArrayList<>(startTimes.keySet());
            long now = System.currentTimeMillis();
            for (String name : allNames)
            {
                Long start = startTimes.get(name);
                // Example: with the default 300000 ms limit, a timer started 301000 ms ago is
                // removed.
                if (start != null && now - start > timeoutMillis)
                {
                    logger.error("timer limit expired for {}", name);
                    startTimes.remove(name);
                }
            }
        }
    }


    /**
     * Rename timer, keeping its start time.
     */
    public void rename(String currentName, String newNameFormat, Object... args)
    {
        // An unknown currentName leaves the map unchanged. The new name is formatted with
        // Locale.US, like the formatted start and finish.
        Long start = startTimes.remove(currentName);
        if (start != null)
        {
            String newName = String.format(Locale.US, newNameFormat, args);
            startTimes.put(newName, start);
        }
    }
}
