package com.dorrebex.android.receiver;

/**
 * Told by ConnectivityReceiver whenever the connectivity changes; isFailed is true once a network
 * is available again.
 */
public interface ConnectivityListener {
    void onDataLoadFinished(boolean isFailed);
}
