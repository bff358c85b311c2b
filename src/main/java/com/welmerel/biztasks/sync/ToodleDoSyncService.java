package com.welmerel.biztasks.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Defines a Service that returns an IBinder for the
 * sync adapter class, allowing the sync adapter framework to call
 * onPerformSync().
 */
public class ToodleDoSyncService extends Service {
    // Storage for an instance of the sync adapter
    private ToodleDoSyncAdapter syncAdapter;

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        /*
         * Create the sync adapter as a singleton.
         */
        if (syncAdapter == null) {
            // The application context is used so the adapter does not hold on to the service.
            syncAdapter = new ToodleDoSyncAdapter(getApplicationContext(), true);
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     */
    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
        if (syncAdapter != null) {
            // Without an adapter, a null binder means the bind gives the framework nothing to
            // call.
            return syncAdapter.getSyncAdapterBinder();
        } else {
            return null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service. START_REDELIVER_INTENT asks for
        // the last intent to be delivered again.
        if(intent == null){
            return Service.START_REDELIVER_INTENT;
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
