package com.prirelix.tablisto.classes.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

import unnamed.DimensionUtils;

/**
 * Tells a registered listener when the device has a network connection again.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Called when the connection state changed and the device is connected.
     */
    public interface NetworkStateListener {
        void onNetworkStateChanged();
    }

    private static final Map<NetworkStateListener, NetworkStateReceiver> receivers = new HashMap<NetworkStateListener, NetworkStateReceiver>();

    private final NetworkStateListener listener;

    private NetworkStateReceiver(NetworkStateListener listener) {
        this.listener = listener;
    }

    /**
     * Registers the listener, which must also be the context it is registered with. A listener
     * that is already registered is left as it is.
     */
    public static <T extends Context & NetworkStateListener> void register(T listener) {
        if (!receivers.containsKey(listener)) {
            NetworkStateReceiver receiver = new NetworkStateReceiver(listener);
            receivers.put(listener, receiver);
            listener.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static <T extends Context & NetworkStateListener> void unregister(T listener) {
        NetworkStateReceiver receiver = receivers.remove(listener);
        if (receiver != null) {
            listener.unregisterReceiver(receiver);
        }
    }

    /**
     * The sticky broadcast delivered on registration is not a change and is skipped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isInitialStickyBroadcast() && DimensionUtils.isNetworkConnected(context)) {
            listener.onNetworkStateChanged();
        }
    }
}
