package com.alnolix.pclservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

/**
 * Static helpers that read the active network's transports; none of them checks whether the
 * network is validated.
 */
class NetworkUtils {

    /**
     * Check network connectivity
     * @param ctx Application context
     * @return true if network connected, false else
     */
    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null) return false;
        // Only the active network is considered, so a connected but non-default network reports
        // false.
        NetworkCapabilities nc = getNetworkCapabilities(cm);
        return nc != null &&
                (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN ) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));

    }

    /**
     * Check wifi network connectivity
     * @param ctx Application context
     * @return true if wifi network connected, false else
     */
    public static boolean isWifiConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null) return false;
        NetworkCapabilities nc = getNetworkCapabilities(cm);
        // Wi-Fi Aware counts as Wi-Fi here, so isWifiConnected can be true without an access-point
        // connection.
        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE));
    }

    /**
     * Check cellular network connectivity
     * @param ctx Application context
     * @return true if cellular network connected, false else
     */
    public static boolean isMobileConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null) return false;
        NetworkCapabilities nc = getNetworkCapabilities(cm);
        return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * Get active network capabilities associated with a connectivity manager
     * @param cm a connectivity manager
     * @return active network capabilities or null
     */
    private static NetworkCapabilities getNetworkCapabilities(ConnectivityManager cm) {
        if(cm == null) return null;
        Network network = cm.getActiveNetwork();
        if(network == null) return null;
        return cm.getNetworkCapabilities(network);
    }

    /**
     * Deprecated NetworkInfo path scanning every network by legacy type; a NullPointerException
     * from one network only skips that network.
     */
    @SuppressWarnings("deprecation")
    private static boolean isConnected(ConnectivityManager cm, @SuppressWarnings("SameParameterValue") int type) {
        for (Network network: cm.getAllNetworks())
        {
            try
            {
                NetworkInfo info = cm.getNetworkInfo(network);
                if(info != null && info.getType() == type && info.isConnected())
                    return true;
            }
            catch (NullPointerException ignored) {}
        }
        return false;
    }
}
