/*
 * Resets the logback context and attaches a single Logcat appender to the root logger. configure
 * stores the transport and level, sets the root level from that level, and then builds the
 * appender. Its messages show the thread name, the "device" MDC value, the message and two lines
 * of any exception, and the logger's short name is used as the Logcat tag. The appender's own
 * threshold is fixed at DEBUG, so the root level decides what gets through. setDevice puts the MDC
 * value that the pattern reads.
 */
package com.evvovio.piper.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import java.util.Locale;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LogConfigurator {
    private static LogConfigurator instance;

    private String transport;
    private String level;

    protected LogConfigurator() { }

    public static synchronized LogConfigurator getInstance() {
        if (instance == null) {
            instance = new LogConfigurator();
        }
        return instance;
    }

    public String getTransport() {
        return transport;
    }

    public String getLevel() {
        return level;
    }

    public void configure(String transport, String level) {
        this.transport = transport;
        this.level = level;

        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset removes earlier appenders, so calling configure again does not duplicate output.
        lc.reset();
        // Level.toLevel falls back to DEBUG for a null or unknown name.
        root.setLevel(Level.toLevel(this.level));
        attachLogcatAppender(lc, root, "DEBUG");
    }

    private void addLevelFilter(LoggerContext lc, Appender<ILoggingEvent> appender, String level) {
        ThresholdFilter levelFilter = new ThresholdFilter();
        String upLevel = level.toUpperCase(Locale.US);
        // Passing null as the default makes an invalid name detectable, so it throws here instead
        // of falling back.
        if (Level.toLevel(upLevel, null) == null) {
            throw new RuntimeException(upLevel + " is not an allowed level");
        }
        levelFilter.setLevel(upLevel);
        levelFilter.setContext(lc);
        appender.addFilter(levelFilter);
        levelFilter.start();
    }

    private void attachLogcatAppender(LoggerContext lc, Logger root, String level) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        // %X{device:--} prints "-" when no device has been set in the MDC.
        encoder.setPattern("[%.8thread]:%X{device:--} %message %ex{2}");
        encoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(encoder);

        PatternLayoutEncoder tagEncoder = new PatternLayoutEncoder();
        tagEncoder.setContext(lc);
        tagEncoder.setPattern("%logger{0}");
        tagEncoder.start();
        logcatAppender.setTagEncoder(tagEncoder);

        addLevelFilter(lc, logcatAppender, level);
        logcatAppender.start();
        root.addAppender(logcatAppender);
    }

    public static void setDevice(String name) {
        MDC.put("device", name);
    }

    public static String getMdcTransport() {
        return MDC.get("transport");
    }
}
