// Stand-in for the PubNub SDK, which no registry serves under these names.
package com.c.a;

/**
 * Stand-in for the PubNub callback. Callers override the calls they need; the hub calls them on its
 * background thread, always with a non-null message or error.
 */
public abstract class f {

    /** Subscribed to the channel. */
    public void a(String channel, Object message) {
    }

    /** Unsubscribed from the channel. */
    public void b(String channel, Object message) {
    }

    /** Reconnected to the channel. */
    public void c(String channel, Object message) {
    }

    /** A message on a subscribed channel, or the response to a publish. */
    public void d(String channel, Object message) {
    }

    /** The subscribe or publish failed. */
    public void a(String channel, t error) {
    }
}
