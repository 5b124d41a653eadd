/*
 * Hands bound clients the Service that created it, so a client in the same process can call that
 * service directly.
 */
package com.peltevel;

import android.app.Service;
import android.os.Binder;

final class ServiceBinder extends Binder
{
	private final Service service;

	ServiceBinder(Service service)
	{
		this.service = service;
	}

	Service getService()
	{
		return service;
	}
}
