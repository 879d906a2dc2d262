/*
 * Holds a listener interface for progress counts and for removing a pack identified by its
 * checksum.
 */
package com.elnotra.piper.common.callbacks;

public class ProgressCallbacks {

    public interface Listener {
        void onUpdate(int current, int total);
        void onRemove(int packChecksum);
    }

}
