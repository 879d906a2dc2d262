// Stand-in for the AndroidFFmpeg player library, which no registry reachable here serves.
package com.appunite.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the AndroidFFmpeg player (a renderer over native code): it decodes nothing. It
 * reads the source through (off the main thread) and, once it could, plays it as a clip of
 * CLIP_LENGTH ms, as a clock; a source it cannot read is reported as ERROR_OPEN. It reports to
 * its listener on the main thread as the player would.
 */
public class FFmpegPlayer {

    public static final long CLIP_LENGTH = 30000L;
    /** The error of a source that cannot be read. */
    public static final int ERROR_OPEN = -1;
    private static final long TICK = 250L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FFmpegListener listener;
    private long callbacksHandle;
    private String source;
    private boolean open;
    private boolean playing;
    private boolean muted;
    private long position;
    private long startedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            advance();
            boolean finished = position >= CLIP_LENGTH;
            if (finished) {
                playing = false;
            } else {
                handler.postDelayed(this, TICK);
            }
            if (listener != null) {
                listener.onFFUpdateTime(position, CLIP_LENGTH, finished);
            }
        }
    };

    public FFmpegPlayer(FFmpegDisplay display) {
        display.setMpegPlayer(this);
    }

    public void setMpegListener(FFmpegListener listener) {
        this.listener = listener;
    }

    /** The handle of the native callbacks the frames would go to. */
    public void setCallbacksHandleNative(long callbacksHandle) {
        this.callbacksHandle = callbacksHandle;
    }

    /** Opens the source, paused at its start, unless it cannot be read or is left (stop) first. */
    public void setDataSource(final String url, Map<String, String> options, int videoStream, int audioStream,
            int subtitleStream) {
        source = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FFmpegError error = read(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (source != url) {
                            return;
                        }
                        open = error == null;
                        playing = false;
                        position = 0;
                        if (listener != null) {
                            listener.onFFDataSourceLoaded(error, new FFmpegStreamInfo[0]);
                        }
                    }
                });
            }
        }, "ffmpeg-source").start();
    }

    /** Reads the source through: null if it could, else the error. */
    private static FFmpegError read(String url) {
        // Unlike the real AndroidFFmpeg player, which demuxes and decodes the source through
        // FFmpeg in native code and renders it to its display, this stub only reads the bytes
        // through and drops them, so nothing is ever shown or heard.
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // nothing is decoded
            }
            return null;
        } catch (IOException e) {
            return new FFmpegError(ERROR_OPEN);
        }
    }

    public void resume() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (open && !playing) {
                    playing = true;
                    startedAt = SystemClock.uptimeMillis();
                    handler.postDelayed(tick, TICK);
                }
                if (listener != null) {
                    listener.onFFResume(open ? null : new NotPlayingException());
                }
            }
        });
    }

    public void pause() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    advance();
                    playing = false;
                    handler.removeCallbacks(tick);
                }
                if (listener != null) {
                    listener.onFFPause(open ? null : new NotPlayingException());
                }
            }
        });
    }

    /** Moves to the given position in milliseconds. */
    public void seek(final long millis) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (open) {
                    position = Math.max(0, Math.min(CLIP_LENGTH, millis));
                    startedAt = SystemClock.uptimeMillis();
                }
                if (listener != null) {
                    listener.onFFSeeked(open ? null : new NotPlayingException());
                    if (open) {
                        listener.onFFUpdateTime(position, CLIP_LENGTH, position >= CLIP_LENGTH);
                    }
                }
            }
        });
    }

    /** Closes the source. */
    public void stop() {
        source = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                open = false;
                playing = false;
                handler.removeCallbacks(tick);
                if (listener != null) {
                    listener.onFFStop();
                }
            }
        });
    }

    /** Moves the position on by the time played since the last move. */
    private void advance() {
        long now = SystemClock.uptimeMillis();
        position = Math.min(CLIP_LENGTH, position + now - startedAt);
        startedAt = now;
    }

    public void mute() {
        muted = true;
    }

    public void unmute() {
        muted = false;
    }
}
