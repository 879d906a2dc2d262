/*
 * Declares what a setup flow's host must provide to its step fragments. A step can move to the
 * next step or to a named fragment class, optionally onto the back stack, and can write typed
 * values or a whole bundle into the shared arguments. It can also drop the earlier network lookup,
 * or end the flow by cancelling or completing.
 */
package com.evvovio.piper.wifisetup;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * What the setup steps ask of their host: moving between steps, the arguments bundle they share
 * (each step gets it as its arguments, so a value one step sets is seen by the later ones), and
 * ending the setup.
 */
public interface WifiSetupController {

    void goToNextStep(boolean addToBackStack);

    void goToFragment(Class<? extends Fragment> fragmentClass, boolean addToBackStack);

    /**
     * Takes a whole bundle at once, where the setters below write one key each.
     */
    void mergeArguments(Bundle arguments);

    void setStringArgument(String key, String value);

    void setIntArgument(String key, int value);

    void setBooleanArgument(String key, boolean value);

    /**
     * Forgets the Piper network found for an earlier serial number.
     */
    void clearFragmentHolder();

    void cancelSetup();

    void completeSetup();
}
