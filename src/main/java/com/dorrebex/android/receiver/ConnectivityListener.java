package com.dorrebex.android.receiver;

/**
 * Told by ConnectivityReceiver whenever the connectivity changes; isConnected is true once a
 * network is available again.
 */
public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected);
}
