/*
 * Constants only, without fields or methods; code that keys on their names or ordinals changes
 * meaning if they are renamed or reordered.
 */
package com.elnotra.piper.video;

/**
 * The controls of the video screen that its states switch on and off.
 */
public enum VideoControl {
    Close,
    ViewType,
    VideoTypeIcon,
    TimelineVisibility,
    GoLive,
    NextEvent,
    PreviousEvent,
    Controls,
    Brightness,
    Mic,
    NightVision,
    PlayPause,
    EventIcon,
    VideoTimestamp
}
