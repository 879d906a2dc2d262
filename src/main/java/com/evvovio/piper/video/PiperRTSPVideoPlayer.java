/*
 * Plays a live RTSP stream: an RTSPClient receives the stream, and native decoding and audio loops
 * run on two worker threads. The view is reached through a native queue handle passed to the
 * CameraController. The constructor calls createNative before reading the native handle fields,
 * then wires those handles into the controller and client and sets up an 8 kHz mono 16-bit
 * AudioTrack. start prepares the client and launches both loops; stop shuts down the client and
 * asks both loops to end. release runs under lock, and only after the client has reported its stop
 * and both loop threads have returned.
 */
package com.evvovio.piper.video;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.evvovio.androidlive555library.RTSPClient;
import com.evvovio.androidlive555library.RTSPClientConfig;
import com.evvovio.androidlive555library.RTSPClientListener;
import com.evvovio.piper.util.CpuFeatureDetector;

import java.net.URI;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiperRTSPVideoPlayer extends PiperVideoPlayer implements
        RTSPClientListener {

    private static final Logger log = LoggerFactory.getLogger(
            PiperRTSPVideoPlayer.class);

    protected RTSPClient rtspClient;
    protected RTSPClientConfig clientConfig = new RTSPClientConfig();

    private Handler handler;

    private String path;
    private int liveTimestamp;
    private int targetTime;

    /**
     * These three flags must all be false before releaseIfReady frees native and audio resources.
     * They are volatile for reads across threads and are changed under lock when a thread or the
     * client finishes.
     */
    private volatile boolean playing = false;
    private volatile boolean decodingActive = false;
    private volatile boolean audioActive = false;
    private final Object lock = new Object();

    private Thread decodingThread;
    private long nativeContextHandle;
    private long nativeCallbacksHandle;
    private long nativeQueueHandle;

    private Thread audioThread;
    private AudioTrack audioTrack;

    private NewImageListener imageListener;

    public PiperRTSPVideoPlayer(CameraController cameraController, String url) {
        super(cameraController, url);

        // Handler() binds to the constructing thread's Looper, so the player must be created on a
        // Looper thread. Error and first-frame notifications are posted there.
        handler = new Handler();
        createNative();

        clientConfig.device = this.getDeviceIdHash();

        rtspClient = new RTSPClient();
        rtspClient.setListener(this);

        // Must follow createNative, which runs first so the handles are read only after it
        // returns.
        cameraController.setNativeQueueHandle(this.nativeQueueHandle);
        this.rtspClient.setCallbacksHandle(this.nativeCallbacksHandle);

        configureAudio(8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
    }

    @Override
    public void stop() {
        // Only requests shutdown. Resources are freed later, once onRTSPClientStop and both loop
        // threads have reported through releaseIfReady.
        this.rtspClient.shutdown();
        this.stopDecodingLoopNative(this.nativeContextHandle);
        this.stopAudioLoopNative(this.nativeContextHandle);
    }

    @Override
    public void start() {
        // If prepare fails, neither thread starts and playing stays false.
        if (!rtspClient.prepare(clientConfig)) {
            log.error("RTSPClient#preparePlayback failed.");
        } else {
            playing = true;
            startDecodingThread();
            startAudioThread();
        }
    }

    public boolean isReady() {
        return this.rtspClient.isReady();
    }

    private void startDecodingThread() {
        // Keeps at most one live decoding thread; a new one is created only if none exists or the
        // previous loop has returned.
        if (decodingThread == null || !decodingThread.isAlive()) {
            log.debug("creating decoding thread ({})", decodingThread);
            // Set before the thread starts, so a stop right after start cannot release the
            // native context before the loop runs.
            decodingActive = true;
            decodingThread = new Thread(new Runnable() {
                public void run() {
                    // Blocks for the whole playback. When it returns, the flag is cleared under
                    // lock and release is attempted.
                    runDecodingLoopNative(nativeContextHandle);
                    synchronized (lock) {
                        decodingActive = false;
                        releaseIfReady();
                    }
                }
            });
            decodingThread.start();
        }
    }


    private void startAudioThread() {
        if (audioThread == null || !audioThread.isAlive()) {
            log.debug("creating audio thread ({})", audioThread);
            // Set before the thread starts, so a stop right after start cannot release the native
            // context before the loop runs.
            audioActive = true;
            audioThread = new Thread(new Runnable() {
                public void run() {
                    runAudioLoopNative(nativeContextHandle);
                    synchronized (lock) {
                        audioActive = false;
                        releaseIfReady();
                    }
                }
            });
            audioThread.start();
        }
    }

    @Override
    public void setUrl(String uriString) {
        super.setUrl(uriString);
        URI uri = URI.create(mUrl);
        if (uri != null) {
            clientConfig.liveHost = uri.getHost();
            try {
                // Drops the leading slash. A URL with no path has an empty path, so substring(1)
                // throws StringIndexOutOfBoundsException, which is caught here, leaving path
                // empty.
                path = uri.getPath().substring(1);
            } catch (IndexOutOfBoundsException e) {
                path = "";
            }
            if (uri.getQuery() != null) {

                path += "?" + uri.getQuery();
            }
        }
    }

    @Override
    public void play() {
        // Uses the port set by setLivePort and the path built by setUrl, so both must be set
        // first.
        rtspClient.playLive(clientConfig.livePort, path);
    }

    @Override
    public void setStillImageHandler(NewImageListener listener) {
        super.setStillImageHandler(listener);
        this.imageListener = listener;

        if (this.imageListener != null) {
            // Turns native thumbnails on with the limits 30 per second and 3000 ms cache time, as
            // named in the native declaration; a null listener turns them off.
            this.enableThumbnailsNative(this.nativeContextHandle, 30, 3000);
        } else {
            this.disableThumbnailsNative(this.nativeContextHandle);
        }
    }

    /**
     * Forwards a decoded image tagged with the device id hash; the image is dropped when no
     * listener is set.
     */
    private void setImageDataFromJNI(int width, int height, byte[] imageData) {
        if (imageListener != null) {
            imageListener.onNewImage(
                    this.getDeviceIdHash(),
                    imageData,
                    width,
                    height
            );
        }
    }

    @Override
    public void onRTSPClientError(final int errorCode) {
        // Posted to the handler thread and reported through notifyVideoSourceLoaded, the same path
        // onFirstFrame uses for its result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyVideoSourceLoaded(errorCode);
            }
        });
    }

    @Override
    public void onRTSPClientStop() {
        notifyVideoStop();
        //Ensure we're invoking release through synchronized block
        synchronized (lock) {
            // The client has stopped, so one of the three release conditions is now met.
            playing = false;
            releaseIfReady();
        }
    }

    private void releaseIfReady() {
        log.debug("releaseIfReady");
        synchronized (lock) {
            //Release only once playback, decoding and audio have all stopped
            if (!playing && !decodingActive && !audioActive) {
                release();
            }
        }
    }

    @Override
    protected void release() {
        log.debug("release");
        super.release();

        // Releases the AudioTrack and the native context, then zeroes all three handles, so later
        // native calls from this object get 0 rather than a freed handle.
        this.audioTrack.release();
        this.releaseNative(this.nativeContextHandle);

        this.nativeContextHandle = 0;
        this.nativeCallbacksHandle = 0;
        this.nativeQueueHandle = 0;
    }

    public static String buildRtspUrl(int targetBitrate, int targetBrightness) {
        // Locale.US keeps the numbers in ASCII digits on any device locale.
        return String.format(Locale.US,
                "rtsp://%s/stream/?targetbitrate=%d" +
                        "&settings.target_brightness=%d",
                "127.0.0.1",
                targetBitrate,
                targetBrightness
        );
    }

    public void setLivePort(int livePort) {
        log.debug("setting live port to {}", livePort);
        clientConfig.livePort = livePort;
    }

    public void configureServer(String hostname, int port, String caCertPath) {
        // A null hostname is stored as an empty string; caCertPath is stored as given.
        clientConfig.server = (hostname != null) ? hostname : "";
        clientConfig.port = port;
        clientConfig.caCertPath = caCertPath;
    }

    protected void resetPlayState() {
        this.resetPlayStateNative(this.nativeContextHandle);
    }

    @Override
    public void onRTSPClientPlay() {
        log.debug("onRTSPClientPlay");
        // Each time playback starts, the native play state is reset for the new position.
        this.resetPlayState();
    }

    @Override
    public void onRTSPClientGap(long broadcasterPTS) {
        log.debug("onRTSPClientGap");
    }

    private void onFirstFrame(final int result){
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyVideoSourceLoaded(result);
            }
        });
    }

    @Override
    public void setTargetTime(int target) {
        super.setTargetTime(target);
        this.targetTime = target;
    }

    public void playFrom(int timeMillis) {
        this.rtspClient.play(timeMillis);
    }

    @Override
    public int getTimestamp() {
        // Prefers the live timestamp when it is positive. For example, with liveTimestamp 0 and a
        // target of 5000, this returns 5000.
        return liveTimestamp > 0 ? liveTimestamp : targetTime;
    }

    public void configureAudio(
            int sampleRate,
            int channelConfig,
            int audioFormat) {

        // The minimum buffer size for these parameters is device-specific; the track is created
        // with exactly that size.
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(
                sampleRate, channelConfig, audioFormat);

        log.debug("configure: bufferSizeInBytes={}", bufferSizeInBytes);

        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSizeInBytes,
                AudioTrack.MODE_STREAM
        );

        // Makes up to three attempts. A track that is not initialized is released and rebuilt. The
        // first initialized track is started, or rebuilt if play throws, and the loop then ends
        // either way.
        for (int i = 0; i < 3; ++i) {
            if (audioTrack.getState() != audioTrack.STATE_INITIALIZED) {
                log.debug("AudioTrack is UNINITIALIZED");
                audioTrack.release();
                audioTrack = null;
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelConfig,
                        audioFormat,
                        bufferSizeInBytes,
                        AudioTrack.MODE_STREAM);
            } else {
                try {
                    audioTrack.play();
                } catch (IllegalStateException ise) {
                    log.debug("AudioTrack is UNINITIALIZED");
                    audioTrack.release();
                    audioTrack = null;
                    audioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            sampleRate,
                            channelConfig,
                            audioFormat,
                            bufferSizeInBytes,
                            AudioTrack.MODE_STREAM);
                }
                break;
            }
        }
    }

    private void writeAudio(short[] audioData, int numSamples) {
        if (audioTrack != null) {

            // Skips writing when the track never initialized, instead of letting write fail.
            if (audioTrack.getState() == audioTrack.STATE_UNINITIALIZED) {
                log.debug("Ignoring call to writeAudio because AudioTrack" +
                        " is UNINITIALIZED.");
                return;
            }

            // numSamples counts 16-bit samples, not bytes; a negative result is an AudioTrack
            // error code and is only logged.
            int numWritten = audioTrack.write(audioData, 0, numSamples);
            if (numWritten < 0) {
                log.error("writeAudio error {}", numWritten);
            }
        }
    }

    public long getNativeQueueHandle() {
        return this.nativeQueueHandle;
    }

    static {
        System.loadLibrary("gl-camera");

        // Chooses the NEON builds of the ffmpeg and player libraries when the CPU supports NEON.
        // initClassNative runs only after every library is loaded.
        if (CpuFeatureDetector.isNeon()) {
            System.loadLibrary("ffmpeg-neon");
            System.loadLibrary("ffmpeg-jni-neon");
            System.loadLibrary("rtspvideoplayer-neon");
        } else {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("ffmpeg-jni");
            System.loadLibrary("rtspvideoplayer");
        }

        initClassNative();
    }

    private native int createNative();
    private native int runDecodingLoopNative(long contextHandle);
    private native int runAudioLoopNative(long contextHandle);
    private native int stopDecodingLoopNative(long contextHandle);
    private native int stopAudioLoopNative(long contextHandle);
    private native int resetPlayStateNative(long contextHandle);
    private native int releaseNative(long contextHandle);
    private native int enableThumbnailsNative(
            long contextHandle,
            int maxBitmapsPerSecond,
            int maxCacheTimeMs);
    private native int disableThumbnailsNative(long contextHandle);
    private static native int initClassNative();
}
