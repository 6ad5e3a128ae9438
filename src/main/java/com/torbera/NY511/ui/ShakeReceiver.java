/*
 * Callback interface whose one method is invoked when a shake is detected.
 */
package com.torbera.NY511.ui;

public interface ShakeReceiver {
    public void onShake();
}
