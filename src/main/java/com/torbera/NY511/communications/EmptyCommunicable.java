/*
 * Callback target whose success and error handlers do nothing and which never reports itself
 * disposed, so CommWorker calls it without effect.
 */
package com.torbera.NY511.communications;

import com.torbera.NY511.data.MessageEnvelope;

public class EmptyCommunicable implements ICommunicable {
    @Override
    public void onDataResponseSuccess(MessageEnvelope envelope) {
    }

    @Override
    public void onDataResponseError(MessageEnvelope envelope) {
    }

    @Override
    public boolean isDisposed() {
        return false;
    }
}
