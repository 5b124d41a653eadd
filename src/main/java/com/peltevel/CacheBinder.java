package com.peltevel;

import android.app.Service;
import android.os.Binder;

final class CacheBinder extends Binder
{
	private final Service service;

	CacheBinder(Service service)
	{
		this.service = service;
	}

	Service getService()
	{
		return service;
	}
}
