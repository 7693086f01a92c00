package com.belnovia.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lock codes of this machine: one per network interface that has a hardware address, in hex. A
 * locked token is bound to one of them.
 */
public class LockCodeUtil
{
    public static List<String> getCode()
    {
        List<String> codes = new ArrayList<String>();
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(String.format("%02X", b));
                if (!codes.contains(sb.toString()))
                    codes.add(sb.toString());
            }
        }
        catch (Exception e)
        {
            // fall through to the host name
        }
        Collections.sort(codes);
        if (codes.isEmpty())
        {
            try
            {
                codes.add(InetAddress.getLocalHost().getHostName());
            }
            catch (Exception e)
            {
                codes.add("localhost");
            }
        }
        return codes;
    }
}
