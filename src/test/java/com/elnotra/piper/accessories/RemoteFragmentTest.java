/*
 * Checks that the remote's power and fan buttons, each confirmed with the power-on action, change
 * node 5 on the Piper: power through the node's value and fan through point 33.
 */
package com.elnotra.piper.accessories;

import com.evvovio.piper.R;

import org.junit.Test;

public class RemoteFragmentTest extends AccessoriesTestCase {

    @Test
    public void powerAndFanReachTheAirConditionerOverPubNub() {
        ACRCRemoteActivity remote = openRemote();

        remote.findViewById(R.id.power).performClick();
        clickText(R.string.thermostat_power_on_action);
        waitUntil("power on (5) at the Piper", () -> node(5).optInt("value") == 5);

        // The remote ignores taps within a second of the last one.
        phone.idle(1100);
        // The fan is confirmed by the same power-on action text as power.
        remote.findViewById(R.id.fan).performClick();
        clickText(R.string.thermostat_power_on_action);
        waitUntil("fan point on at the Piper", () -> point("33") == 1);
    }
}
