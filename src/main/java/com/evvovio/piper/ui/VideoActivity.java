/*
 * Shows full-screen landscape video for one camera device in one of three modes (live, playback
 * from a timestamp, or recorded event), chosen by an int extra that the static start methods set.
 * onCreate reads the extras, prepares the device, brightness settings and live RTSP URL, and
 * builds the matching overlay. Recorded and playback modes enter their state at once, while live
 * waits for the device's first connected or connecting transport update. Player, transport and
 * button events are then forwarded to the current VideoActivityState, which setPlayerState swaps.
 * Push-to-talk audio goes through a MicrophoneStreamer, with timed flags that enforce a minimum
 * talk time and a gap between sessions.
 */
package com.evvovio.piper.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evvovio.androidlive555library.MicrophoneStreamer;
import com.evvovio.androidlive555library.UdpTunnel;
import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.logging.LogConfigurator;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.service.download.ServiceDownloadController;
import com.evvovio.piper.ui.fragments.GetRecordedVideoURLTaskFragment;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.ui.fragments.NightVisionOverlayFragment;
import com.evvovio.piper.ui.widgets.OverlayType;
import com.evvovio.piper.ui.widgets.PiperLiveVideoOverlay;
import com.evvovio.piper.ui.widgets.PiperPlaybackVideoOverlay;
import com.evvovio.piper.ui.widgets.PiperVideoOverlay;
import com.evvovio.piper.util.BrightnessSetting;
import com.evvovio.piper.util.DialogHelper;
import com.evvovio.piper.util.NetworkState;
import com.evvovio.piper.util.PreferenceStore;
import com.evvovio.piper.util.VersionChecker;
import com.evvovio.piper.util.VideoBitrateLadder;
import com.evvovio.piper.video.CameraGLSurfaceView;
import com.evvovio.piper.video.CameraSurfaceListener;
import com.evvovio.piper.video.PiperRTSPVideoPlayer;
import com.evvovio.piper.video.PiperVideoPlayer;
import com.evvovio.piper.video.VideoPlayerFactory;
import com.evvovio.piper.video.VideoPlayerListener;
import com.elnotra.piper.accessories.ZWaveControlsOverlayDialog;
import com.elnotra.piper.transport.TransportInfo;
import com.elnotra.piper.transport.TransportManager;
import com.elnotra.piper.video.NightVisionManager;
import com.elnotra.piper.video.VideoControl;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the listener interfaces of its overlays, dialogs, GL surface, player and transport,
 * so those callbacks land here and are mostly passed on to playerState or overlay.
 */
public class VideoActivity
        extends PiperBaseActivity
        implements DataSetListener, GetRecordedVideoURLTaskFragment.GetRecordedVideoURLTaskListener, MessageDialogFragment.MessageDialogFragmentClickListener, NightVisionOverlayFragment.NightVisionOverlayFragmentListener, PiperLiveVideoOverlay.PiperLiveVideoOverlayListener, PiperPlaybackVideoOverlay.PiperPlaybackVideoOverlayListener, CameraSurfaceListener, VideoPlayerListener, TransportManager.TransportInfoListener
{
    private static final String CLASS_NAME = VideoActivity.class.getCanonicalName();
    private static final Logger logger = LoggerFactory.getLogger(VideoActivity.class);
    /**
     * Extra keys are prefixed with the canonical class name to keep them apart from other extras
     * in the same intent.
     */
    private static final String EXTRA_PLAYER_TYPE_KEY = CLASS_NAME + ".EXTRA_PLAYER_TYPE";
    private static final String EXTRA_DEVICE_KEY = CLASS_NAME + ".EXTRA_DEVICE";
    private static final String EXTRA_ENTRY_TIMESTAMP_KEY = CLASS_NAME + ".EXTRA_ENTRY_TIMESTAMP";
    private static final String EXTRA_EVENT_ID_KEY = CLASS_NAME + ".EXTRA_EVENT_ID";
    /**
     * View types the surface switches between; onViewModeClicked indexes this array with the
     * overlay's index, so that index must be 0 or 1.
     */
    private static final int[] VIEW_TYPES = new int[] {1, 3};
    private PiperVideoPlayer player;
    private CameraGLSurfaceView videoView;
    private View progressView;
    private TextView errorText;
    private PiperVideoOverlay overlay;
    private String deviceHash;
    /**
     * Entry time in seconds, narrowed to int; when it is still zero at the end of onCreate it is
     * replaced with the current time.
     */
    private int entryTimestamp;
    /**
     * RTSP URL built by configureLiveStream from the bitrate ladder and saved brightness;
     * startPlaybackStream reuses it, and a null value makes startLiveStream show the stream error.
     */
    private String liveUrl;
    private BrightnessSetting streamSettings;
    private String eventId;

    /**
     * True between onPause and onResume; showStreamError and showConnectionFailedDialog show
     * nothing while it is set.
     */
    private boolean paused = false;
    /**
     * Starts as an idle state so that the first setPlayerState has an object to call onExit on.
     */
    private VideoActivityState playerState = new VideoActivityState.IdleState();
    private boolean nightVisionSupported;
    private boolean twoWayAudioSupported;
    /**
     * Set once the mode state from the extras has been entered, so onTransportChanged applies it
     * at most once.
     */
    private boolean initialStateApplied;

    /**
     * CLEAR_TOP clears the activities above any existing VideoActivity in the task instead of
     * stacking another one on top.
     */
    private static Intent createBaseIntent(Context context, String deviceHash) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(EXTRA_DEVICE_KEY, deviceHash);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The timestamp is passed as a long here, but onCreate narrows it to int seconds.
     */
    public static void startPlaybackActivity(Context context, long entryTimestamp, String deviceHash) {
        Intent intent = createBaseIntent(context, deviceHash);
        intent.putExtra(EXTRA_PLAYER_TYPE_KEY, PlayerType.Playback);
        intent.putExtra(EXTRA_ENTRY_TIMESTAMP_KEY, entryTimestamp);
        context.startActivity(intent);
    }

    public static void startLiveActivity(Context context, String deviceHash) {
        Intent intent = createBaseIntent(context, deviceHash);
        intent.putExtra(EXTRA_PLAYER_TYPE_KEY, PlayerType.Live);
        context.startActivity(intent);
    }

    /**
     * Carries an event id and no device hash, so onCreate passes a null hash to initDevice;
     * onResult calls initDevice again once the recorded URL arrives.
     */
    public static void startRecordedActivity(Context context, String eventId, long entryTimestamp) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(EXTRA_EVENT_ID_KEY, eventId);
        intent.putExtra(EXTRA_ENTRY_TIMESTAMP_KEY, entryTimestamp);
        intent.putExtra(EXTRA_PLAYER_TYPE_KEY, PlayerType.Recorded);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the TransportManager immediate flag while this screen is in front; onPause clears
        // it and onResume sets it again.
        TransportManager.setDoImmediately(true);
        // Window features must be requested before any content is added, so this runs before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(savedInstanceState);
        getDeviceState();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setBackgroundDrawable(null);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_video);
        // Keeps, across launches, whether the microphone permission prompt has been shown;
        // checkRecordAudioPermission uses it to choose between prompting again and pointing the
        // user to settings.
        microphonePermissionShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_KEY_MICROPHONE_PERMISSION_SHOWN", false);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no device or mode to show, so the screen closes at once.
        if (extras == null) {
            finish();
        } else {
            // The views are looked up before initDevice because initDevice sets the lens type on
            // videoView.
            videoView = (CameraGLSurfaceView) findViewById(R.id.video_view);
            videoView.setSurfaceListener(this);
            errorText = (TextView) findViewById(R.id.error_text);
            progressView = findViewById(R.id.progress);
            
            entryTimestamp = (int)extras.getLong(EXTRA_ENTRY_TIMESTAMP_KEY);

            String deviceHash = extras.getString(EXTRA_DEVICE_KEY);
            initDevice(deviceHash);
            setEventId(extras.getString(EXTRA_EVENT_ID_KEY));

            ViewGroup overlayContainer = (ViewGroup) findViewById(R.id.overlay_container);
            // Live mode only builds its overlay here, with the brightness control sized from
            // streamSettings; its state is entered later in onTransportChanged, once this device's
            // transport is connecting or connected.
            switch (extras.getInt(EXTRA_PLAYER_TYPE_KEY)) {
                case PlayerType.Recorded:
                    overlay = PiperVideoOverlay.create(OverlayType.Recorded, getLayoutInflater(), overlayContainer);
                    // Recorded and playback modes do not wait for the transport, so their state is
                    // entered now and marked as applied.
                    setPlayerState(createPlayerState(extras));
                    initialStateApplied = true;
                    break;
                case PlayerType.Live:
                    overlay = PiperVideoOverlay.create(OverlayType.Live, getLayoutInflater(), overlayContainer);
                    ((PiperLiveVideoOverlay)overlay).setBrightnessRange(streamSettings.getLevelCount(), streamSettings.getLevel());
                    break;
                case PlayerType.Playback:
                    overlay = PiperVideoOverlay.create(OverlayType.Playback, getLayoutInflater(), overlayContainer);
                    setPlayerState(createPlayerState(extras));
                    initialStateApplied = true;
                    break;
            }
            // The listener is attached once the overlay is in its container; onPause detaches it
            // and onResume attaches it again.
            overlayContainer.addView(overlay);
            overlay.setOverlayListener(this);

            // Example: with no timestamp extra, a clock of 1234567890123 ms gives 1234567890
            // seconds.
            if (entryTimestamp == 0) {
                entryTimestamp = (int) (System.currentTimeMillis() / 1000L);
            }
        }
    }

    /**
     * Maps the mode extra to its first state: Recorded to LoadingState, Live to TransportState,
     * Playback to CvrPlaybackState. A missing extra reads as 0 and throws.
     */
    private VideoActivityState createPlayerState(Bundle extras) {
        VideoActivityState state;
        switch(extras.getInt(EXTRA_PLAYER_TYPE_KEY)) {
            case PlayerType.Recorded:
                state = new VideoActivityState.LoadingState();
                break;
            case PlayerType.Live:
                state = new VideoActivityState.TransportState();
                break;
            case PlayerType.Playback:
                state =  new VideoActivityState.CvrPlaybackState();
                break;
            default:
                throw new IllegalArgumentException("EXTRA_PLAYER_TYPE was null or invalid");
        }
        return state;
    }

    /**
     * Resolves the first asset name under ca_cert against the app's files directory, giving an
     * absolute path of the form files/ca_cert/name. An empty asset folder, or any other exception,
     * is logged and yields null.
     */
    private String getCaCertPath() {
        String caCertPath = null;
        try {
            AssetManager am = getAssets();
            caCertPath = new File(getFilesDir(), "ca_cert/" +
                    am.list("ca_cert")[0]).getAbsolutePath();
        } catch (Exception ex) {
            logger.error("caCertPath is null!");
        }
        return caCertPath;
    }

    private void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * Order matters: streamSettings must exist before configureLiveStream, which reads its
     * brightness to build liveUrl. A device the data set does not know turns night vision off and
     * leaves the lens type unchanged.
     */
    private void initDevice(String deviceHash) {
        this.deviceHash = deviceHash;
        selectDevice(this.deviceHash);
        streamSettings = new BrightnessSetting(this.deviceHash, PreferenceManager.getDefaultSharedPreferences(this));
        LogConfigurator.setDevice(this.deviceHash);
        FamilyDataSet dataSet = (FamilyDataSet) getDataSetAt(AppSessionManager.FAMILY_INDEX);
        Device2 device = dataSet.getMember(this.deviceHash);
        configureLiveStream(device);

        if (device == null) {
            logger.warn("setDevice: getDeviceByDeviceIdHash returned null, using defaults");
            nightVisionSupported = false;
        } else {
            videoView.setLensType(device.getLensType());
            nightVisionSupported = device.hasExtension("night_vision");
        }

    }

    /**
     * Picks a bitrate ladder from the device and from whether Wi-Fi is on, and restores the saved
     * level or falls back to the ladder default. It then combines the current bitrate with the
     * saved brightness into liveUrl.
     */
    private void configureLiveStream(Device2 device) {
        NetworkState networkState = new NetworkState(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        VideoBitrateLadder ladder = VideoBitrateLadder.forDevice(device, networkState.isWifiEnabled());
        ladder.setLevel(preferences.getInt(getString(ladder.getMaxLevel()), ladder.getDefaultLevel()));

        liveUrl = PiperRTSPVideoPlayer.buildRtspUrl(ladder.getCurrentBitrate(), streamSettings.getBrightness());
        logger.debug("set live url to {}", liveUrl);
    }

    @Override
    public void setKeepAlive(boolean keepAlive){
        // NO OP
        logger.debug("hideSecuringConnection({})", keepAlive);
    }

    /**
     * A reconnect only brings back the spinner, which also hides the error text.
     */
    @Override
    public void reconnect() {
        showProgress();
    }

    /**
     * Shows at most one closed-connection dialog: it does nothing when the base activity's
     * errorDialog is already showing, or when the screen is finishing or not resumed. Both the OK
     * button and cancelling close the screen.
     */
    public void showConnectionClosedDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            // already here
            logger.debug("showSecureConnectionClosed: already showing cant connect.");
        } else if (!isFinishing() && resumed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.video_secure_connection_closed_title);
            builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish(); //finish self
                }
            });
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            builder.show();
        }
    }

    @Override
    public void showConnectionFailedDialog() {

        // Shown only while the screen is in front and not finishing.
        if (!paused && !isFinishing() && resumed) {
            int messageId = R.string.video_secure_connection_failed_message;
            // The dialog cannot be cancelled, so the user must press OK. OK reaches
            // onButtonClicked with this message id, which resets the handshake data set and
            // finishes the screen.
            MessageDialogFragment dlg = MessageDialogFragment.newInstanceWithIds(
                    messageId, 0, R.string.video_secure_connection_failed_message, R.string.app_ok_action, 0);
            dlg.setCancelable(false);
            dlg.show(getSupportFragmentManager(), getString(R.string.video_secure_connection_failed_message));
        }
    }

    @Override
    public void onTransportChanged(TransportInfo info) {
        // Enters the mode state from the extras the first time this device's transport reports
        // CONNECTED or CONNECTING; updates for other devices, and all later updates, skip this
        // step. Example: a CONNECTING update for deviceHash while initialStateApplied is false
        // enters TransportState in live mode, and the following CONNECTED update only reaches
        // playerState.
        if (!initialStateApplied && deviceHash != null && deviceHash.equals(info.deviceId) && (info.connectionState == TransportInfo.ConnectionState.CONNECTED || info.connectionState == TransportInfo.ConnectionState.CONNECTING)) {
            logger.debug("Setting video initial state");
            setPlayerState(createPlayerState(getIntent().getExtras()));
            initialStateApplied = true;
        }
        // Every transport update, for this device or not, is passed to the current state, which
        // decides what to do with it.
        playerState.onTransportChanged(this, info);
        setKeepScreenOn(true);
    }

    public void hideProgress(){
        progressView.setVisibility(View.GONE);
    }

    /**
     * Hides the error text so that the spinner and the error never show together.
     */
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.debug("onPause Called for videoactivity");

        // Clears the immediate flag, stops microphone capture and detaches the overlay listener,
        // so overlay events while paused are ignored.
        TransportManager.setDoImmediately(false);
        paused = true;
        videoView.onPause();

        overlay.setOverlayListener(null);
        stopMicrophoneRecording();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("onResume Called for videoactivity");

        TransportManager.setDoImmediately(true);
        paused = false;
        videoView.onResume();

        overlay.setOverlayListener(this);
    }

    /**
     * Leaving the screen ends it. The player is detached, saves its view state and stops; then the
     * GL camera and the microphone are released, paused downloads resume, and the activity
     * finishes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        logger.debug("onStop Called for videoactivity");
        if (player != null) {
            player.setVideoPlayerListener(null);
            player.saveViewState();
            player.stop();
        }
        videoView.destroyCamera();
        releaseMicrophone();
        new ServiceDownloadController(this).resume();
        finish();
    }

    /**
     * Background downloads are paused while this screen is shown and resumed in onStop.
     */
    @Override
    protected void onStart() {
        new ServiceDownloadController(this).pause();
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.debug("onDestroy Called for videoactivity");
    }

    /**
     * Position and duration go straight to the overlay; the playing flag is not used.
     */
    @Override
    public void onProgress(long position, long duration, boolean playing) {
        overlay.updatePosition(position, duration);
    }

    /**
     * A nonzero code is handed to the current state's onPositionChanged; zero marks the video as
     * Playing on both the overlay and the state.
     */
    @Override
    public void onVideoSourceLoaded(int errorCode) {
        logger.info("onVideoSourceLoaded");
        if (errorCode != 0) {
            playerState.onPositionChanged(this, errorCode);
        } else {
            overlay.setVideoState(PiperVideoPlayer.VideoState.Playing);
            playerState.onVideoStateChanged(this, PiperVideoPlayer.VideoState.Playing);
        }
    }

    /**
     * Replaces the spinner with the inline error text.
     */
    void showError() {
        hideProgress();
        errorText.setVisibility(View.VISIBLE);
    }
    /**
     * Nothing is shown while the screen is paused, finishing or not resumed. When the dialog's
     * button reports this message id, onButtonClicked finishes the screen.
     */
    void showStreamError() {
        if (!paused) {
            Resources res = getResources();
            String title = res.getString(R.string.app_an_error_occurred_title);
            if (!isFinishing() && resumed) {
                MessageDialogFragment dlg = MessageDialogFragment.newInstance(R.string.video_could_not_open_stream_message, null, title, 0, 0);
                dlg.show(getSupportFragmentManager(), getString(R.string.video_could_not_open_stream_message));
            }
        }
    }

    /**
     * Android 4.0 and later take the API 14 path and Honeycomb takes the legacy one; older
     * versions leave the system UI as it is. Fullscreen dims the system bars with LOW_PROFILE
     * instead of hiding them.
     */
    void setFullscreen(boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            applyFullscreenApi14(fullscreen);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            applyLegacyFullscreen(fullscreen);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void applyLegacyFullscreen(boolean fullscreen) {
        if (fullscreen) {
            videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyFullscreenApi14(boolean fullscreen) {
        if (fullscreen) {
            videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * The current state is told first, then the overlay's play control is updated.
     */
    @Override
    public void onPlaying() {
        playerState.onVideoStateChanged(this, PiperVideoPlayer.VideoState.Playing);
        overlay.setVideoState(PiperVideoPlayer.VideoState.Playing);
    }

    @Override
    public void onPaused() {
        playerState.onVideoStateChanged(this, PiperVideoPlayer.VideoState.Paused);
        overlay.setVideoState(PiperVideoPlayer.VideoState.Paused);
    }

    /**
     * Stopped is reported only to the state; the overlay keeps its last video state.
     */
    @Override
    public void onStopped() {
        playerState.onVideoStateChanged(this, PiperVideoPlayer.VideoState.Stopped);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onSurfaceTapped(MotionEvent event) {
        toggleOverlayVisibility();
    }

    private void toggleOverlayVisibility() {
        overlay.toggleVisibility();
    }

    /**
     * Two-way audio needs the version that VersionChecker finds for this preference key to be at
     * least 1.0.6.
     */
    private boolean isSoftwareVersionSupported() {
        String version = "1.0.6";
        VersionChecker versionChecker = new VersionChecker(this, R.string.pref_key_device_software_version);
        return versionChecker.isAtLeast(version);
    }
    
    /**
     * Two-way audio is supported only when the transport reports a nonzero audio port and the
     * version check passes. The streamer is created once and rebuilt only when that port differs
     * from its tunnel's getTcpPort; the old one is released first. Example: port 5000 and then
     * 5001 releases the first streamer and builds a new one.
     */
    void updateAudioTunnel() {
        TransportInfo info = TransportManager.getInstance().getTransportInfo(deviceHash);
        setTwoWayAudioSupported(info.twoWayAudioPort != 0 && isSoftwareVersionSupported());
        if (isTwoWayAudioSupported()) {
            if (microphoneStreamer == null) {
                microphoneStreamer = new MicrophoneStreamer(new UdpTunnel("127.0.0.1", 3010, "127.0.0.1", info.twoWayAudioPort));
            } else if (info.twoWayAudioPort != microphoneStreamer.getUdpTunnel().getTcpPort()){
                microphoneStreamer.release();
                microphoneStreamer = new MicrophoneStreamer(new UdpTunnel("127.0.0.1", 3010, "127.0.0.1", info.twoWayAudioPort));
            }
        }
    }

    /**
     * Null until updateAudioTunnel finds support, and null again after releaseMicrophone runs in
     * onStop.
     */
    private MicrophoneStreamer microphoneStreamer = null;
    /**
     * Whether the mic button is held; stopTwoWayAudioRunnable reads it to learn whether the button
     * was released during the minimum talk time.
     */
    private boolean twoWayAudioActive = false;
    /**
     * False while a talk session runs, so a second press cannot start another one.
     */
    private boolean canStartTwoWayAudio = true;
    /**
     * False for the first second of a session; a release in that window is deferred to
     * stopTwoWayAudioRunnable.
     */
    private boolean canStopTwoWayAudio = true;
    /**
     * False from a press until 500 ms after the matching stop, which spaces sessions apart.
     */
    private boolean canRestartTwoWayAudio = true;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables touch
     * views and the player there.
     */
    private Handler handler = new Handler();

    /**
     * Ends the minimum talk time: if the button was already released, the deferred stop runs now;
     * otherwise stopping waits for onMicReleased.
     */
    private Runnable stopTwoWayAudioRunnable = new Runnable() {
        @Override
        public void run() {
            canStopTwoWayAudio = true;
            if (!twoWayAudioActive) {
                stopTwoWayAudio();
            }
        }
    };

    /**
     * Lets the next press start a session once the 500 ms gap after a stop has passed.
     */
    private Runnable enableTwoWayAudioRunnable = new Runnable() {
        @Override
        public void run() {
            canRestartTwoWayAudio = true;
        }
    };

    /**
     * Example: press at 0 ms and release at 300 ms. The release only clears twoWayAudioActive, the
     * runnable stops audio at 1000 ms, and a new press works from 1500 ms. If the release comes at
     * 2000 ms instead, audio stops at once and presses work again from 2500 ms.
     */
    private void startTwoWayAudio() {
        if (canStartTwoWayAudio && canRestartTwoWayAudio)
        {
            canRestartTwoWayAudio = false;
            canStartTwoWayAudio = false;
            twoWayAudioActive = true;
            canStopTwoWayAudio = false;
            // The flags and the timed stop are set before recording starts, so a press that ends
            // in a permission prompt still runs the timed stop.
            handler.postDelayed(stopTwoWayAudioRunnable, 1000);
            logger.info("starting two-way audio stream");

            try {
                // Before Android 6.0 the install-time grant is enough. From 6.0 the runtime
                // permission is checked, and when it is missing this press only prompts and does
                // not record.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    muteAndStartRecording();
                } else {
                    if (checkRecordAudioPermission()) {
                        muteAndStartRecording();
                    }
                }
            } catch (IllegalStateException ex) {
                DialogHelper.showMessageDialog(this, R.string.video_to_use_two_way_give_access_to_mic_message,
                        R.string.app_app_info_action, R.string.app_dismiss_action);
            }
        }
    }

    private void stopTwoWayAudio() {
        // Cleared before the canStopTwoWayAudio check, so a deferred stop can see the release even
        // when this call does nothing else.
        twoWayAudioActive = false;
        if (canStopTwoWayAudio) {
            canStopTwoWayAudio = false;
            canStartTwoWayAudio = true;

            logger.info("stopping two-way audio stream");

            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    unmuteAndStopRecording();
                } else {
                    // Recording only starts when the permission is granted, so without it there is
                    // nothing to undo.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        unmuteAndStopRecording();
                    }
                }
            } catch (IllegalStateException ex) {
                // ignored
            }

            // Starts the 500 ms gap before another session may begin.
            handler.postDelayed(enableTwoWayAudioRunnable, 500);
        }
    }

    private boolean microphonePermissionShown;

    /**
     * Returns true only when RECORD_AUDIO is granted. Otherwise it prompts when the system asks
     * for a rationale or the prompt was never shown, and in the remaining case, a refusal not to
     * be asked again, shows a dialog leading to app settings. In both of those cases it returns
     * false.
     */
    private boolean checkRecordAudioPermission() {
        boolean result = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) || !microphonePermissionShown) {
                requestRecordAudioPermission();
            } else {
                DialogHelper.showMessageDialog(this, R.string.video_to_use_two_way_give_access_to_mic_message,
                        R.string.app_app_info_action, R.string.app_dismiss_action);
            }
            result = false;
        }
        return result;
    }

    private void requestRecordAudioPermission() {
        // The result handler only records that the prompt was shown; recording begins on the
        // user's next press.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Stores that the prompt was shown, whatever the grant result, so later refusals lead to
        // the settings dialog instead of a new prompt.
        if (!microphonePermissionShown) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("PREF_KEY_MICROPHONE_PERMISSION_SHOWN", true);
            editor.apply();

            microphonePermissionShown = true;
        }
    }

    /**
     * The system music stream is muted even when the player or the streamer is missing; the player
     * mute and the recording need both.
     */
    @SuppressWarnings("deprecation")
    private void muteAndStartRecording() {
        ((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, true);
        if (microphoneStreamer != null && player != null) {
            player.mute();
            microphoneStreamer.startRecording();
        }
    }

    /**
     * The player is unmuted from a posted runnable, so it runs on the handler's thread after the
     * current message.
     */
    @SuppressWarnings("deprecation")
    private void unmuteAndStopRecording() {
        ((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
        if (microphoneStreamer != null && player != null) {
            microphoneStreamer.stopRecording();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    player.unmute();
                }
            });
        }
    }

    /**
     * Stops capture but keeps the streamer, so a resumed screen can record again;
     * releaseMicrophone in onStop frees it.
     */
    private void stopMicrophoneRecording() {
        if (microphoneStreamer != null) {
            microphoneStreamer.stopRecording();
        }
    }

    private void releaseMicrophone() {
        if (microphoneStreamer != null) {
            microphoneStreamer.release();
            microphoneStreamer = null;
        }
    }

    @Override
    public void onNightVisionChanged(int nightVisionId) {
    }

    /**
     * Both ports are read from TransportManager's current info for this device on each call, so
     * they follow transport changes.
     */
    @Override
    public int getApiPort() {
        return TransportManager.getInstance().getTransportInfo(deviceHash).apiPort;
    }

    public int getStreamPort() {
        return TransportManager.getInstance().getTransportInfo(deviceHash).streamPort;
    }

    /**
     * Called when the GL surface is ready, and by attachPlayer when the surface was ready first.
     * The RTSP player's native queue is bound at once, and restoring the saved view is posted to
     * the handler. Example: a restored view type of 1, VIEW_TYPES[0], makes the overlay offer
     * index 1 (type 3) next; any other type offers index 0.
     */
    @Override
    public void onSurfaceReady() {
        if (player instanceof PiperRTSPVideoPlayer) {
            videoView.setNativeQueueHandle(((PiperRTSPVideoPlayer) player).getNativeQueueHandle());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                PreferenceStore store = new PreferenceStore(PreferenceManager.getDefaultSharedPreferences(VideoActivity.this));
                if (player != null) {
                    player.restoreViewState(videoView, store);
                    overlay.setNextViewType(videoView.getViewType() == VIEW_TYPES[0] ? 1 : 0);
                }
            }
        });
    }

    @Override
    public void onViewModeClicked(int index) {
        videoView.setViewType(VIEW_TYPES[index]);
    }

    @Override
    public void onPlayPressed() {
        playerState.onPlayPressed(this);
    }

    @Override
    public void onPausePressed() {
        playerState.onPausePressed(this);
    }

    /**
     * The new level is saved before the request is sent, so it persists even if the device call
     * fails. The overlay shows a busy state until one of the two callbacks, posted back to the
     * handler's thread, clears it.
     */
    @Override
    public void onBrightnessChanged(int level) {
        overlay.setBrightnessChangeInProgress(true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        streamSettings.setLevel(level);
        streamSettings.save(preferences);
        getPiperController().getDataHub().setExposure(getApiPort(), streamSettings.getBrightness(), new DeviceApiRequest.Callbacks() {
            @Override
            public void onSuccess(final DeviceResponse response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        overlay.setBrightnessChangeInProgress(false);
                        if (response.isSuccessful()) {
                            logger.info("exposure changed to: " + response.getValue("exposure"));
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        overlay.setBrightnessChangeInProgress(false);
                        logger.error("error changing exposure", error);
                    }
                });
            }
        }).execute();
    }

    /**
     * Press and release map to start and stop, with the timing rules kept in those methods.
     */
    @Override
    public void onMicPressed() {
        startTwoWayAudio();
    }

    @Override
    public void onMicReleased() {
        stopTwoWayAudio();
    }

    /**
     * animate is not used; the overlay's own show and hide decide how the change looks.
     */
    public void setOverlayVisibility(boolean visible, boolean animate) {
        if (visible) {
            overlay.show();
        } else {
            overlay.hide();
        }
    }

    @Override
    public void onControlsClicked() {
        // Skipped when the screen is finishing or not resumed. With no Z-Wave nodes a message says
        // there are no accessories; otherwise the controls dialog opens.
        if (!isFinishing() && resumed) {
            ZWaveNodeManager cm = (ZWaveNodeManager) getPiperController().getDataSet(AppSessionManager.ZWAVE_NODES_INDEX);
            if (cm.getNodes().isEmpty()) {
                MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithIds(
                        R.string.zwave_no_accessories_message, 0, R.string.zwave_no_accessories_message, 0, 0);
                dialog.show(getSupportFragmentManager(), getString(R.string.zwave_no_accessories_message));
            } else {
                FragmentManager fm = getSupportFragmentManager();
                ZWaveControlsOverlayDialog.newInstance().show(fm, ZWaveControlsOverlayDialog.TAG);
            }
        }
    }

    @Override
    public void onNightVisionClicked() {
        FragmentManager fm = getSupportFragmentManager();
        // A device with no stored night vision level opens the chooser on NV_AUTO.
        Integer level = NightVisionManager.getInstance().getNightVision(deviceHash);
        NightVisionOverlayFragment dlg = NightVisionOverlayFragment.newInstance(level == null ? NightVisionOverlayFragment.NV_AUTO : level);
        dlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Piper_Dialog);
        dlg.show(fm, NightVisionOverlayFragment.CLASS_NAME);
    }

    @Override
    public void onResult(GetRecordedVideoURLTaskFragment.VideoUrlResult result) {
        // On success the lens type comes from the result's label, initDevice receives the result's
        // format, and the existing player gets the URL and starts, so a player must already be
        // attached. On error the code is logged and a toast is shown only while resumed.
        if (result.errorCode == null) {
            videoView.setLensType(result.label);
            initDevice(result.format);
            player.setUrl(result.url);
            player.start();
        } else {
            if (resumed) {
                Toast.makeText(this, R.string.app_problem_contacting_pipers_servers_messasge, Toast.LENGTH_LONG).show();
            }
            logger.error("onGetRecordedVideoURLTaskFinished Error: {}", result.errorCode);
        }
    }

    /**
     * The current state decides what closing means.
     */
    public void onCloseButtonClick() {
        playerState.onBack(this);
    }

    public String getDeviceHash() {
            return deviceHash;
    }

    /**
     * onExit of the old state runs before onEnter of the new one, and the overlay is shown after
     * every change.
     */
    void setPlayerState(VideoActivityState state) {
        playerState.onExit(this);
        playerState = state;
        playerState.onEnter(this);
        overlay.show();
    }

    /**
     * The factory may return the current player unchanged, and then nothing else happens. A new
     * player replaces the old one, which loses its listener before it stops so its later callbacks
     * no longer reach this activity.
     */
    public void attachPlayer(VideoPlayerFactory factory) {
        PiperVideoPlayer oldPlayer = player;
        player = factory.createPlayer(player, videoView, deviceHash);
        if (oldPlayer != player) {
            if (oldPlayer != null) {
                oldPlayer.setVideoPlayerListener(null);
                oldPlayer.stop();
            }
            player.setVideoPlayerListener(this);
            if (videoView.getViewType() > 0) {
                // The surface was ready before this player: it restores the view now.
                onSurfaceReady();
            }
        }
    }

    /**
     * A player must be attached first; neither playVideo nor pauseVideo checks for null.
     */
    public void playVideo() {
        player.play();
    }

    public void pauseVideo() {
        player.pause();
    }

    public void clearStillImageHandler() {
        if (player != null) {
            player.setStillImageHandler(null);
        }
    }

    /**
     * Adds the URL task fragment only when none with its tag exists, so repeated calls still leave
     * a single task.
     */
    public void requestRecordedVideoUrl() {
        if (getSupportFragmentManager().findFragmentByTag(GetRecordedVideoURLTaskFragment.CLASS_NAME) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(GetRecordedVideoURLTaskFragment.newInstance(eventId), GetRecordedVideoURLTaskFragment.CLASS_NAME)
                    .commit();
        }
    }

    public void setTwoWayAudioSupported(boolean supported) {
        twoWayAudioSupported = supported;
    }

    public boolean isTwoWayAudioSupported() {
        return twoWayAudioSupported;
    }

    public boolean isNightVisionSupported() {
        return nightVisionSupported;
    }
    public void onStreamReady() {
    }

    /**
     * Needs the attached player to be a PiperRTSPVideoPlayer. URL, stream port and streamer server
     * are set on each call, but start runs only while the player is not ready; play always
     * follows.
     */
    public void startLiveStream() {
        PiperRTSPVideoPlayer livePlayer = (PiperRTSPVideoPlayer) player;
        if (liveUrl == null) {
            showStreamError();
        } else {
            livePlayer.setUrl(liveUrl);
            livePlayer.setLivePort(getStreamPort());
            livePlayer.configureServer(getPiperController().getStreamerUrl(), getPiperController().getStreamerPort(), getCaCertPath());
            if (!livePlayer.isReady()) {
                livePlayer.start();
            }
            livePlayer.play();
        }
    }

    /**
     * Same setup as live mode, but it also sets a target time and plays from entryTimestamp, in
     * seconds, instead of calling play.
     */
    public void startPlaybackStream() {
        PiperRTSPVideoPlayer playbackPlayer = (PiperRTSPVideoPlayer) player;
        playbackPlayer.setTargetTime(entryTimestamp);
        playbackPlayer.setUrl(liveUrl);
        playbackPlayer.setLivePort(getStreamPort());
        playbackPlayer.configureServer(getPiperController().getStreamerUrl(), getPiperController().getStreamerPort(), getCaCertPath());
        if (!playbackPlayer.isReady()) {
            playbackPlayer.start();
        }
        playbackPlayer.playFrom(entryTimestamp);
    }

    /**
     * GoLive applies to any overlay; Mic and NightVision change only a live overlay and are
     * ignored for the others.
     */
    public void setFeatureSupported(VideoControl control, boolean supported) {
        if (control == VideoControl.GoLive) {
            overlay.setLiveToggleFeatureEnabled(supported);
        }
        if (overlay instanceof PiperLiveVideoOverlay) {
            switch (control) {
                case Mic:
                    ((PiperLiveVideoOverlay) overlay).setTwoWayAudioSupported(supported);
                    break;
                case NightVision:
                    ((PiperLiveVideoOverlay) overlay).setNightVisionSupported(supported);
                    break;
                default:
                    break;
            }
        }
    }

    public void onFeatureChanged(VideoControl control, boolean value) {
    }

    public void onFeatureValueChanged(VideoControl control, int value) {
    }

    public void onStatusChanged(int status) {
    }

    public void onStreamActiveChanged(boolean active) {
    }

    public void onAudioToggled(boolean enabled) {
    }

    @Override
    public void onCloseClicked() {
        onCloseButtonClick();
    }

    /**
     * Enters LiveState directly, without waiting for a transport update.
     */
    @Override
    public void onGoLive() {
        setPlayerState(new VideoActivityState.LiveState());
    }

    /**
     * The overlay reports seconds and the player takes milliseconds, so 42 becomes 42000.
     */
    @Override
    public void onSeek(int progress) {
        player.seek(progress * 1000L);
    }

    /**
     * Routes dialog buttons by message id. A failed secure connection resets the handshake data
     * set before closing, a stream error just closes, and the positive button of the microphone
     * message opens this app's system settings page and closes.
     */
    @Override
    public void onButtonClicked(int messageId, int buttonId) {
        switch (messageId) {
            case R.string.video_secure_connection_failed_message: {
                getPiperController().getDataSet(AppSessionManager.HANDSHAKE_INDEX).reset();
                finish();
                break;
            }
            case R.string.video_could_not_open_stream_message:
                finish();
                break;
            case R.string.video_to_use_two_way_give_access_to_mic_message:
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent ();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Values carried in the player type extra. 0, which a missing extra reads as, is not among
     * them, and createPlayerState rejects it.
     */
    interface PlayerType {
        int Recorded = 1;
        int Live = 2;
        int Playback = 3;
    }
}
