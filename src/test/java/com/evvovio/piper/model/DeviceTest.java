/*
 * Reads a node from JSON that has no name and checks that getDisplayName builds one from its
 * type's label and its Z-Wave node id. It runs with the plain Application, so only resources are
 * loaded, not the app's startup.
 */
package com.evvovio.piper.model;

import static org.junit.Assert.assertEquals;

import com.evvovio.piper.util.ResourceStringProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceTest {

    @Test
    public void unnamedNodeIsNamedAfterItsTypeAndNodeId() throws Exception {
        Device node = new Device();
        // Per the assertion, type 15 gives the "Dimmer" label and zwavenodeid 5 gives the number;
        // the id "12" plays no part in the name.
        node.readJson(new JSONObject("{id:'12',zwavenodeid:5,type:15,value:40}"));

        String name = node.getDisplayName(new ResourceStringProvider(RuntimeEnvironment.getApplication().getResources()));

        assertEquals("Dimmer 5", name);
    }
}
