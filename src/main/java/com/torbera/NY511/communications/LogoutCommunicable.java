/*
 * Ignores both the success and the error outcome; since isDisposed always returns false,
 * CommWorker still delivers each callback to it.
 */
package com.torbera.NY511.communications;

import com.torbera.NY511.data.MessageEnvelope;

public class LogoutCommunicable implements ICommunicable {
    @Override
    public void onDataResponseSuccess(MessageEnvelope envelope) {
    }

    @Override
    public void onDataResponseError(MessageEnvelope envelope) {
    }

    @Override
    public synchronized boolean isDisposed() {
        return false;
    }
}
