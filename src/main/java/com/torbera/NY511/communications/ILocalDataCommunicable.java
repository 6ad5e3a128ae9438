/*
 * Adds a callback that receives a local data error as a string.
 */
package com.torbera.NY511.communications;

public interface ILocalDataCommunicable extends ICommunicable {
    public void onLocalDataError(String error);
}
