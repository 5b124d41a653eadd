package com.peltevel;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils
{
	// true when one of the device's own network interfaces, loopback aside, is up
	static boolean isAvailable()
	{
		try
		{
			for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if(networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch(SocketException e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
