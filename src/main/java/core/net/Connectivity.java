/*
 * Reports whether an active network exists and is connected, using the system service reached
 * through AppContext.context.
 */
package core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import core.AppContext;

/**
 * Whether the device has a network connection now.
 */
public class Connectivity
{
    @SuppressWarnings("deprecation")
    public boolean isConnected()
    {
        NetworkInfo network = ((ConnectivityManager)AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // When there is no active network the result is null, which reads as not connected.
        return network != null && network.isConnected();
    }
}
