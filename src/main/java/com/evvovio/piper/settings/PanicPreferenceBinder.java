/*
 * Reuses the cloud binder's sending path unchanged and alters only the value that goes out.
 */
package com.evvovio.piper.settings;

import com.evvovio.piper.api.RequestProvider;

/**
 * The device keeps a panic lock, the screen a "panic enabled" switch: the switch's value is sent
 * inverted.
 */
public class PanicPreferenceBinder extends CloudPreferenceBinder {

    public PanicPreferenceBinder(RequestProvider provider) {
        super(provider);
    }

    @Override
    protected Object toFieldValue(Object value) {
        // The cast expects a Boolean, as a switch stores: a switch turned on is sent as false, and
        // off as true.
        return !(Boolean) value;
    }
}
