// Stand-in for the PubNub SDK, which no registry serves under these names.
package com.c.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the PubNub client. The PubNub service cannot be reached, so this is an in-process
 * channel hub keyed by subscribe key and channel: every client in the process subscribed there gets
 * each message published there, as a fresh JSONObject, on a background thread. Any code in the
 * process (a device stand-in, a test) joins the hub by creating a client and subscribing.
 */
public class o {

    private static final Map<String, Map<o, f>> HUB = new HashMap<>();

    /** One delivery thread for the process, so callbacks arrive in publish order. */
    private static final Executor DELIVERY = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "pubnub-hub");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String publishKey;
    private final String subscribeKey;
    private final List<String> channels = new ArrayList<>();
    private boolean shutDown;

    /**
     * ssl is ignored here, while the real client uses it to choose TLS for its connections to the
     * PubNub network; this stub sends nothing out of the process at all.
     */
    public o(String publishKey, String subscribeKey, boolean ssl) {
        this.publishKey = publishKey;
        this.subscribeKey = subscribeKey;
    }

    /** Subscribes; the callback hears the connect, then every message on the channel. */
    public void a(final String channel, final f callback) throws u {
        if (channel == null || channel.isEmpty() || callback == null) {
            throw new u("subscribe needs a channel and a callback");
        }
        synchronized (HUB) {
            if (shutDown) {
                throw new u("client is shut down");
            }
            Map<o, f> subscribers = HUB.get(key(channel));
            if (subscribers == null) {
                subscribers = new LinkedHashMap<>();
                HUB.put(key(channel), subscribers);
            }
            subscribers.put(this, callback);
            if (!channels.contains(channel)) {
                channels.add(channel);
            }
        }
        DELIVERY.execute(new Runnable() {
            @Override
            public void run() {
                callback.a(channel, "connected");
            }
        });
    }

    /** Unsubscribes from one channel; its callback hears the disconnect. */
    public void a(final String channel) {
        final f callback;
        synchronized (HUB) {
            channels.remove(channel);
            Map<o, f> subscribers = HUB.get(key(channel));
            callback = subscribers == null ? null : subscribers.remove(this);
            if (subscribers != null && subscribers.isEmpty()) {
                HUB.remove(key(channel));
            }
        }
        if (callback != null) {
            DELIVERY.execute(new Runnable() {
                @Override
                public void run() {
                    callback.b(channel, "disconnected");
                }
            });
        }
    }

    /** Unsubscribes from every channel. */
    public void d() {
        List<String> subscribed;
        synchronized (HUB) {
            subscribed = new ArrayList<>(channels);
        }
        for (String channel : subscribed) {
            a(channel);
        }
    }

    /** Shuts the client down; later subscribes throw and later publishes report an error. */
    public void f() {
        d();
        synchronized (HUB) {
            shutDown = true;
        }
    }

    /**
     * Publishes to every subscriber of the channel, then reports to the callback: d(channel,
     * timetoken) on success, a(channel, error) when the client cannot publish.
     */
    public void a(final String channel, JSONObject message, final f callback) {
        String error = null;
        final List<f> receivers = new ArrayList<>();
        synchronized (HUB) {
            if (shutDown) {
                error = "client is shut down";
            } else if (publishKey == null || publishKey.isEmpty()) {
                error = "no publish key";
            } else if (channel == null || message == null) {
                error = "publish needs a channel and a message";
            } else if (HUB.containsKey(key(channel))) {
                receivers.addAll(HUB.get(key(channel)).values());
            }
        }
        if (error != null) {
            final t failure = new t(error);
            DELIVERY.execute(new Runnable() {
                @Override
                public void run() {
                    callback.a(channel, failure);
                }
            });
            return;
        }
        final String text = message.toString();
        for (final f receiver : receivers) {
            DELIVERY.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        receiver.d(channel, new JSONObject(text));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
        // PubNub timetokens count 100-nanosecond units since the epoch, so the local millisecond
        // clock times 10000 gives the same scale. The service issues them, though, while this stub
        // takes them from this machine's clock, so two publishes in one millisecond get equal
        // timetokens.
        final Long timetoken = System.currentTimeMillis() * 10000L;
        DELIVERY.execute(new Runnable() {
            @Override
            public void run() {
                callback.d(channel, timetoken);
            }
        });
    }

    private String key(String channel) {
        return subscribeKey + "/" + channel;
    }
}
