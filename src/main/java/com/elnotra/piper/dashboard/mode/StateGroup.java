package com.elnotra.piper.dashboard.mode;

/**
 * Marks a dashboard state that stands for several devices being armed together.
 */
public interface StateGroup {
}
