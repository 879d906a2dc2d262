/*
 * A single shared instance from getInstance holds the current DashboardState, starting from
 * BlankState. setMode maps a device status to a state in priority order: none gives
 * NotConnectedState, an active panic a SirenState, an alarmed device the ActivityState for its
 * mode, otherwise the state for the plain mode. setState switches only when the current state's
 * canTransitionTo accepts the target's name, and then tells the one listener. The is* queries test
 * the current state's class, so subclasses match too.
 */
package com.elnotra.piper.dashboard.mode;

import com.evvovio.piper.model.DeviceStatus2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State manager for Dashboard activity.
 *
 * Holds the current dashboard state and notifies a listener when it changes.
 */
public class StatusManager {
  public static final String NAME = StatusManager.class.getCanonicalName();
  private static final Logger log = LoggerFactory.getLogger(StatusManager.class);
  private static StatusManager instance = new StatusManager();
  private DashboardState currentState = new BlankState();
  private StateListener listener;

  public StatusManager() {
  }

  public static StatusManager getInstance() {
    return instance;
  }

  public DashboardState getCurrentState() {
    return currentState;
  }

  // This is the external mode setter.
  // Dashboard state and sub-states are controlled by this method.
  public void setMode(DeviceStatus2 mode) {
    // A null status goes straight to the plain NotConnectedState, not through
    // NotConnectedState.create.
    if(mode == null){
      setState(new NotConnectedState());
      return;
    }

    // Panic wins over alarmed: a status that is both gives a SirenState.
    if (mode.isPanicActive()) {
      setState(SirenState.fromStatus(mode));
    } else if(mode.isAlarmed()) {
      setState(ActivityState.fromMode(mode));
    }else {

      // A mode without a case here leaves the current state unchanged.
      switch (mode.getMode()) {

        case off:
          setState(new DisarmedState());
          break;
        case away:
          setState(new ArmedAwayState());
          break;
        case stay:
          setState(new ArmedStayLabelState());
          break;
        case vacation:
          setState(new VacationState());
          break;
      }
    }
  }

  public void setState(DashboardState state) {

    log.debug("Trying to change to state to state " + state.getName());

    // A refused transition changes nothing and skips the listener; only the attempt's debug line
    // is logged.
    if (currentState.canTransitionTo(state.getName())) {
      currentState = state;

      log.debug("Going to Change to state " + state.getName());

      // The listener is not notified while in the blank state.
      if (!(currentState instanceof BlankState)) {
        if (listener != null) {
          listener.onStateChanged();
        }
      }

    }

  }

  public void setListener(StateListener listener) {
    this.listener = listener;
  }

  /**
   * Going through BlankState first means the listener, skipped for BlankState, hears at most one
   * change, from the not-connected step.
   */
  public void reset() {

    // Move the manager to blank state first.
    setState(new BlankState());

    // then to the not connected state.
    setState(new NotConnectedState());
  }

  public boolean isAlarmActive() {
    return currentState instanceof SirenState;
  }

  public boolean isActivityState() {
    return currentState instanceof ActivityState;
  }

  public boolean isNotConnected() {
    return currentState instanceof NotConnectedState;
  }

  public boolean isVacation() {
    return currentState instanceof VacationState;
  }

  public boolean isSetupInProgress() {
    return currentState instanceof SetupInProgressState;
  }

  public boolean isSetupFailed() {
    return currentState instanceof SetupFailedState;
  }

  public boolean isArming() {
    return currentState instanceof StateGroup;
  }

  public boolean isContacting() {
    return currentState instanceof ContactingState;
  }

  /**
   * For example, DisarmedState or any ActivityState counts as settled, while a NoInternetState
   * does because it is a NotConnectedState.
   */
  public boolean isSettled(){
    return !isSetupInProgress()
            && !isSetupFailed()
            && !isContacting()
            && !isNotConnected()
            && !(currentState instanceof BlankState);

  }

  public interface StateListener {

    void onStateChanged();
  }

}
