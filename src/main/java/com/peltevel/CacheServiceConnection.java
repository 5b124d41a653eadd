/*
 * Connects Audio45900 to its audio cache service. On connect it stores the service, marks it bound
 * and switches it to the activity's cache file. On disconnect it clears both the flag and the
 * reference.
 */
package com.peltevel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
implements ServiceConnection {
    final Audio45900 owner;

    CacheServiceConnection(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService; any other
        // binder fails these casts.
        this.owner.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
        this.owner.cacheServiceBound = true;
        this.owner.audioCacheService.switchCache("Audio45900_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.owner.cacheServiceBound = false;
        this.owner.audioCacheService = null;
    }
}
