package com.velvevia.denny_caknan.offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils
{
    /**
     * True when a network interface other than loopback is up and has an address.
     */
    public static boolean isConnected ()
    {
        boolean result = false;

        try
        {
            // Every interface is checked. Any SocketException counts as not connected.
            for (NetworkInterface networkInterface : Collections.list (NetworkInterface.getNetworkInterfaces ()))
            {
                // Any address counts, whatever its kind.
                if (networkInterface.isUp () && ! networkInterface.isLoopback () && networkInterface.getInetAddresses ().hasMoreElements ())
                {
                    result = true;
                }
            }
        }
        catch (SocketException e)
        {
            result = false;
        }

        return result;
    }
}
