/*
 * Abstract description of one dashboard state. Subclasses return resource ids for text, icons and
 * colours, and flags for the ring and progress. This class keeps the set of state names a state
 * may move to: a state lists targets by calling addTransition with their getName values, and
 * canTransitionTo checks a proposed name against that set.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * One state of the Dashboard: the texts, icons and colours of the mode selector, and the states
 * it may change to. With no allowed transitions listed, every change is allowed.
 */
public abstract class DashboardState {

  /**
   * Holds getName values of target states. It starts empty, which canTransitionTo reads as no
   * limit.
   */
  protected Set<String> allowedTransitions = new HashSet<>();

  @NonNull
  public abstract String getName();

  /** Mode text; 0 for none. */
  public abstract int getLabelRes();

  public abstract int getTextColor();

  /** Mode image shown in the closed bar. */
  public abstract int getBarIcon();

  /** Tint of the bar icon; 0 for none. */
  public abstract int getBarColor();

  /** Icon of the ring's centre button. */
  public abstract int getEmblemIcon();

  /** Tint of the emblem icon; 0 for none. */
  public abstract int getIconColor();

  /** Whether the off, stay and away buttons of the ring are enabled. */
  public abstract boolean isControlEnabled();

  public abstract boolean isStatusEditable();

  public abstract boolean isBusy();

  /** Colour of the off button. */
  public abstract int getPrimaryColor();

  /** Colour of the away button. */
  public abstract int getSecondaryColor();

  /** Colour of the stay button. */
  public abstract int getTertiaryColor();

  public abstract boolean isDashboardVisible();

  /** Whether the state waits for the device, with progress shown. */
  public abstract boolean isTransitional();

  protected void addTransition(String stateName) {
    allowedTransitions.add(stateName);
  }

  /**
   * Once any name is added, the set becomes a whitelist: a state that added only SirenState.NAME
   * refuses BlankState.canonicalName. ArmedStayLabelState, BlankState, SirenState and
   * VacationState add none, so they accept every name.
   */
  public boolean canTransitionTo(String stateName) {
    return allowedTransitions.isEmpty() || allowedTransitions.contains(stateName);
  }
}
