/*
 * Hands the system's sync manager the binder of one content SyncAdapter, which is created on the
 * service's first start and shared by every later instance of the service.
 */
package com.qualadex.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qualadex.android.Debug;

/**
 * Binds the content sync adapter for the system's sync manager (res/xml/sync_content_adapter).
 */
public class SyncService extends Service {

    /**
     * Guards the creation so that two starts never build two adapters.
     */
    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.v();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
