/*
 * Callbacks CommWorker calls after a request, only while isDisposed returns false.
 */
package com.torbera.NY511.communications;

import com.torbera.NY511.data.MessageEnvelope;

public interface ICommunicable {

    public void onDataResponseSuccess(MessageEnvelope envelope);

    public void onDataResponseError(MessageEnvelope envelope);

    public boolean isDisposed();

}
