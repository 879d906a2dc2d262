/*
 * State objects for VideoActivity: each subclass overrides the callbacks it cares about and reacts
 * by toggling controls, attaching a stream source or calling setPlayerState with the next state.
 * No state has fields, so each transition creates a fresh instance and all shared data lives in
 * the VideoActivity passed to every call. TransportState waits for the viewed device to connect
 * and then moves to LiveState. AbstractPlaybackState subclasses show progress until the player
 * reports Playing, then go to their nextState: LiveState to EventReviewState, LoadingState to
 * PausedState, CvrPlaybackState to ControlsHiddenState. PlayingState and PausedState hand control
 * back and forth on each press.
 */
package com.evvovio.piper.ui;

import com.evvovio.piper.R;
import com.evvovio.piper.logging.LogConfigurator;
import com.evvovio.piper.video.PiperVideoPlayer;
import com.evvovio.piper.video.stream.CvrStreamSource;
import com.evvovio.piper.video.stream.LiveStreamSource;
import com.elnotra.piper.transport.TransportInfo;
import com.elnotra.piper.video.VideoControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VideoActivityState {

  /**
   * Uses VideoActivity's logger name, so these messages appear with the activity's own output.
   */
  private static final Logger log = LoggerFactory.getLogger(VideoActivity.class);

  /**
   * The base callbacks are no-ops, so a state overrides only the events it handles.
   */
  public void onTransportChanged(VideoActivity videoActivity, TransportInfo transportInfo) {
  }

  public void onPositionChanged(VideoActivity videoActivity, int position) {

  }

  /**
   * Common setup for states that call super: clears the still image handler and turns on the
   * Close, ViewType, VideoTypeIcon and TimelineVisibility controls.
   */
  public void onEnter(VideoActivity videoActivity) {
    videoActivity.clearStillImageHandler();
    videoActivity.setFeatureSupported(VideoControl.Close, true);
    videoActivity.setFeatureSupported(VideoControl.ViewType, true);
    videoActivity.setFeatureSupported(VideoControl.VideoTypeIcon, true);
    videoActivity.setFeatureSupported(VideoControl.TimelineVisibility, true);
  }

  public void onExit(VideoActivity videoActivityController) {

  }

  /**
   * Default back handling finishes the activity; none of the states here override it.
   */
  public void onBack(VideoActivity videoActivityController) {
    videoActivityController.finish();
  }

  public void onPlayPressed(VideoActivity videoActivityController) {

  }

  public void onPausePressed(VideoActivity videoActivityController) {

  }

  public void onVideoStateChanged(VideoActivity videoActivityController, PiperVideoPlayer.VideoState videoState) {

  }

  /**
   * Adds nothing, so entering it only runs the common setup and every event except back is
   * ignored.
   */
  public static class IdleState extends VideoActivityState {
  }

  public static class TransportState extends VideoActivityState {

    @Override
    public void onTransportChanged(VideoActivity videoActivityController, TransportInfo transportInfo) {
      super.onTransportChanged(videoActivityController, transportInfo);
      final String hash = videoActivityController.getDeviceHash();
      // Both null checks log and return, leaving the current state in place.
      if (hash == null) {
        log.error("setTransportState: mViewingDeviceIdHash is null");
        return;
      }

      if (transportInfo == null) {
        log.error("setTransportState: transportInfo is null");
        return;
      }

      // The log device is set from every update that reaches here, including updates for other
      // devices that the check below then ignores.
      LogConfigurator.setDevice(transportInfo.deviceId);
      // only updates for the device being viewed are handled
      if (hash.equals(transportInfo.deviceId)) {
        log.debug("transportInfo.state: {}", transportInfo.connectionState);
        switch (transportInfo.connectionState) {
          case CONNECTING:
            videoActivityController.reconnect();
            break;
          // Example: an update whose deviceId equals the viewed hash with state CONNECTED turns
          // keep-alive on and moves to LiveState; the same update for another device only changes
          // the log device.
          case CONNECTED:
            videoActivityController.setKeepAlive(true);
            videoActivityController.setPlayerState(new LiveState());
            break;
          case DISCONNECTED:
            videoActivityController.showConnectionClosedDialog();
            break;
          case ERROR:
            // Only these three error codes show the failure dialog; other errors and a null error
            // do nothing.
            if (transportInfo.getError() != null) {
              switch (transportInfo.getError()) {
                case NO_HEARTBEAT:
                case RELAY_PIPER_NOT_FOUND:
                case RELAY_SERVER_UNREACHABLE:
                  videoActivityController.showConnectionFailedDialog();
                  break;
              }
            }
            break;
        }
      }
    }

    @Override
    public void onEnter(VideoActivity videoActivityController) {
      super.onEnter(videoActivityController);

      // A positive stream port goes straight to LiveState; a port of zero or less attaches a CVR
      // source, selects the viewed device and leaves the move to onTransportChanged.
      if (videoActivityController.getStreamPort() > 0) {
        videoActivityController.setPlayerState(new LiveState());
      } else {
        videoActivityController.attachPlayer(CvrStreamSource.create());
        videoActivityController.selectDevice(videoActivityController.getDeviceHash());
      }


    }
  }

  public abstract static class AbstractPlaybackState extends VideoActivityState {

    @Override
    public void onEnter(VideoActivity videoActivityController) {
      super.onEnter(videoActivityController);
      videoActivityController.showProgress();
    }

    @Override
    public void onExit(VideoActivity videoActivityController) {
      super.onExit(videoActivityController);
      videoActivityController.hideProgress();
      // Leaving any playback state hides the progress and also shows the overlay again.
      videoActivityController.setOverlayVisibility(true, true);
    }

    @Override
    public void onVideoStateChanged(VideoActivity videoActivityController, PiperVideoPlayer.VideoState videoState) {
      super.onVideoStateChanged(videoActivityController, videoState);
      // Only Playing triggers the move; any other player state keeps this state and its progress
      // indicator.
      if (videoState == PiperVideoPlayer.VideoState.Playing) {
        videoActivityController.setPlayerState(nextState());
      }
    }

    public abstract VideoActivityState nextState();
  }

  public static class EventReviewState extends VideoActivityState {
    @Override
    public void onEnter(VideoActivity videoActivityController) {
      // Does not call super, so the still image handler is not cleared and Close, ViewType,
      // VideoTypeIcon and TimelineVisibility keep whatever state they had.
      videoActivityController.updateAudioTunnel();

      videoActivityController.setFeatureSupported(VideoControl.GoLive, false);

      videoActivityController.setFeatureSupported(VideoControl.NextEvent, false);
      videoActivityController.setFeatureSupported(VideoControl.PreviousEvent, true);

      videoActivityController.setFeatureSupported(VideoControl.Controls, true);
      videoActivityController.setFeatureSupported(VideoControl.Brightness, true);
      // Mic and NightVision follow the activity's capability checks rather than a fixed value.
      videoActivityController.setFeatureSupported(VideoControl.Mic, videoActivityController.isTwoWayAudioSupported());
      videoActivityController.setFeatureSupported(VideoControl.NightVision, videoActivityController.isNightVisionSupported());
    }

    @Override
    public void onExit(VideoActivity videoActivityController) {
      super.onExit(videoActivityController);
    }
  }

  public static class PlayingState extends VideoActivityState {
    @Override
    public void onEnter(VideoActivity videoActivityController) {
      super.onEnter(videoActivityController);
      videoActivityController.setFeatureSupported(VideoControl.PlayPause, true);
      // Passes 1 here where PausedState passes 0.
      videoActivityController.onStatusChanged(1);
    }

    @Override
    public void onPlayPressed(VideoActivity videoActivityController) {
      super.onPlayPressed(videoActivityController);
      // PlayPause is turned off before the switch; PausedState turns it on again in its onEnter.
      videoActivityController.setFeatureSupported(VideoControl.PlayPause, false);
      // This state plays the video in onPlayPressed and PausedState pauses it in onPausePressed,
      // the reverse of what the state names suggest. Keep that pairing when changing either one.
      videoActivityController.playVideo();
      // Fullscreen is requested only on this press, not when PausedState starts playback on entry.
      videoActivityController.setFullscreen(true);
      videoActivityController.setPlayerState(new PausedState());
    }
  }

  public static class PausedState extends VideoActivityState {
    @Override
    public void onPausePressed(VideoActivity videoActivityController) {
      super.onPausePressed(videoActivityController);
      // As in PlayingState, PlayPause is turned off here and re-enabled by the next state's
      // onEnter.
      videoActivityController.setFeatureSupported(VideoControl.PlayPause, false);
      videoActivityController.pauseVideo();
      videoActivityController.setPlayerState(new PlayingState());
    }

    @Override
    public void onEnter(VideoActivity videoActivityController) {
      super.onEnter(videoActivityController);

      // Hides brightness, controls, night vision and mic and offers GoLive, the same set
      // ControlsHiddenState uses.
      videoActivityController.setFeatureSupported(VideoControl.Brightness, false);
      videoActivityController.setFeatureSupported(VideoControl.Controls, false);
      videoActivityController.setFeatureSupported(VideoControl.NightVision, false);
      videoActivityController.setFeatureSupported(VideoControl.Mic, false);
      videoActivityController.setFeatureSupported(VideoControl.GoLive, true);
      videoActivityController.onFeatureValueChanged(VideoControl.VideoTypeIcon, R.drawable.icon_event_play_door);

      videoActivityController.setFeatureSupported(VideoControl.PlayPause, true);
      // Entering this state starts the video: onStreamReady is called first, then playVideo.
      videoActivityController.onStreamReady();
      videoActivityController.playVideo();
      videoActivityController.onStatusChanged(0);
    }
  }

  public static class LoadingState extends AbstractPlaybackState {
    @Override
    public void onEnter(VideoActivity videoActivityController) {
      super.onEnter(videoActivityController);
      videoActivityController.setFeatureSupported(VideoControl.Brightness, false);
      videoActivityController.onFeatureChanged(VideoControl.PlayPause, true);
      videoActivityController.setFeatureSupported(VideoControl.PlayPause, false);

      // The recorded video URL is requested before the live source is attached.
      videoActivityController.requestRecordedVideoUrl();

      videoActivityController.attachPlayer(LiveStreamSource.create());
    }

    @Override
    public void onPositionChanged(VideoActivity videoActivityController, int position) {
      super.onPositionChanged(videoActivityController, position);
      // Every position update in this state calls showStreamError, whatever the position.
      videoActivityController.showStreamError();
    }

    @Override
    public VideoActivityState nextState() {
      // When the player reports Playing, control passes to PausedState, whose onEnter calls
      // playVideo again.
      return new PausedState();
    }
  }

  public static class ControlsHiddenState extends VideoActivityState {
    @Override
    public void onEnter(VideoActivity videoActivityController) {
      // Same control set as PausedState, without the icon change or the PlayPause control.
      super.onEnter(videoActivityController);
      videoActivityController.setFeatureSupported(VideoControl.Brightness, false);
      videoActivityController.setFeatureSupported(VideoControl.Controls, false);
      videoActivityController.setFeatureSupported(VideoControl.NightVision, false);
      videoActivityController.setFeatureSupported(VideoControl.Mic, false);
      videoActivityController.setFeatureSupported(VideoControl.GoLive, true);
    }
  }

  public static class CvrPlaybackState extends AbstractPlaybackState {
    @Override
    public VideoActivityState nextState() {
      return new ControlsHiddenState();
    }

    @Override
    public void onEnter(VideoActivity videoActivityController) {
      super.onEnter(videoActivityController);
      // Audio is toggled on here, while LiveState toggles it off.
      videoActivityController.onAudioToggled(true);
      videoActivityController.onFeatureValueChanged(VideoControl.VideoTypeIcon, R.drawable.icon_cvr_30d);
      videoActivityController.attachPlayer(CvrStreamSource.create());
      videoActivityController.startPlaybackStream();
      videoActivityController.onStreamReady();
    }

    @Override
    public void onPositionChanged(VideoActivity videoActivityController, int position) {
      super.onPositionChanged(videoActivityController, position);
      // Position updates here call showError, not showStreamError as LoadingState and LiveState
      // do.
      videoActivityController.showError();
    }
  }

  public static class LiveState extends AbstractPlaybackState {
    @Override
    public VideoActivityState nextState() {
      return new EventReviewState();
    }

    @Override
    public void onPositionChanged(VideoActivity videoActivityController, int position) {
      super.onPositionChanged(videoActivityController, position);
      videoActivityController.showStreamError();
    }

    @Override
    public void onEnter(VideoActivity videoActivityController) {
      super.onEnter(videoActivityController);
      videoActivityController.onAudioToggled(false);
      videoActivityController.onFeatureChanged(VideoControl.EventIcon, false);
      videoActivityController.onFeatureChanged(VideoControl.VideoTimestamp, false);
      videoActivityController.onFeatureValueChanged(VideoControl.VideoTypeIcon, R.drawable.icon_live_view);
      // Live view attaches a CvrStreamSource too, then calls startLiveStream instead of
      // startPlaybackStream.
      videoActivityController.attachPlayer(CvrStreamSource.create());
      videoActivityController.startLiveStream();
    }
  }
}
