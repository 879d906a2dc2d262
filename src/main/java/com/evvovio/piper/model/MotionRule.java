/*
 * A rule kind whose copies stay MotionRule instances through createBlank.
 */
package com.evvovio.piper.model;

public class MotionRule extends Rule {

    @Override
    public Rule createBlank() {
        return new MotionRule();
    }

}
