/*
 * Names the three video modes an overlay can be in.
 */
package com.evvovio.piper.ui.widgets;

/**
 * The kinds of video a PiperVideoOverlay controls: live view, cloud-recording playback and a
 * recorded clip.
 */
public enum OverlayType {
    Live,
    Playback,
    Recorded
}
