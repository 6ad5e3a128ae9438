package com.torbera.NY511.communications;

import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.MessageEnvelope;

/**
 * Requestor for heartbeat messages. Success is ignored. Failure turns data guard off, then
 * executeDataGuard is called.
 */
public class DataGuardCommunicable implements ICommunicable {
    @Override
    public void onDataResponseSuccess(MessageEnvelope envelope) {
        // heartbeat message to the server that we're still active; no action
        // or call back needed
    }

    @Override
    public void onDataResponseError(MessageEnvelope envelope) {
        // attempt to send the dataguard message failed, so we'll assume we can no longer
        //communicate with the server

        AppController.getInstance().setDataGuardEnabled(false);

        // Runs after the flag is cleared, so it sees data guard disabled.
        AppController.getInstance().executeDataGuard();
    }

    @Override
    public boolean isDisposed() {
        return false;
    }
}
