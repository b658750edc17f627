/*
 * Stand-in for CommonsWare's cwac-bus AbstractBus, written from its callers: receivers register
 * with a filter and get each sent message that matches it.
 */
package com.commonsware.cwac.bus;

import java.util.ArrayList;

/**
 * A message bus whose subclasses decide which filter a message matches.
 *
 * @param <M> the message type.
 * @param <F> the filter type.
 */
public abstract class AbstractBus<M, F> {

    /**
     * Gets the messages sent on a bus.
     *
     * @param <M> the message type.
     */
    public interface Receiver<M> {
        /**
         * Called on the sending thread with a matching message.
         *
         * @param message the message.
         */
        void onReceive(M message);
    }

    private final ArrayList<Object[]> mRegistrations = new ArrayList<Object[]>();

    /**
     * Registers a receiver for the messages that match the filter.
     *
     * @param filter the filter.
     * @param receiver the receiver.
     */
    public synchronized void register(final F filter, final Receiver<M> receiver) {
        mRegistrations.add(new Object[] {filter, receiver});
    }

    /**
     * Removes every registration of the receiver.
     *
     * @param receiver the receiver.
     */
    public synchronized void unregister(final Receiver<M> receiver) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            if (mRegistrations.get(i)[1] == receiver) {
                mRegistrations.remove(i);
            }
        }
    }

    /**
     * Sends the message to each receiver whose filter it matches.
     *
     * @param message the message.
     */
    @SuppressWarnings("unchecked")
    public void send(final M message) {
        final ArrayList<Object[]> registrations;
        synchronized (this) {
            registrations = new ArrayList<Object[]>(mRegistrations);
        }
        for (final Object[] registration : registrations) {
            if (isMatch(message, (F) registration[0])) {
                ((Receiver<M>) registration[1]).onReceive(message);
            }
        }
    }

    /**
     * @param message a sent message.
     * @param filter a registered filter.
     * @return whether the message is meant for that filter.
     */
    protected abstract boolean isMatch(M message, F filter);
}
