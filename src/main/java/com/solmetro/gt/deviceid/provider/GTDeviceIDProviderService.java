package com.solmetro.gt.deviceid.provider;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Start requests are queued and run one at a time through onHandleIntent, while bound clients
 * reach the binder directly.
 */
public class GTDeviceIDProviderService extends Service {

    private static final String TAG = "GTDeviceID::DeviceIDProvider::";
    
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private String mName;
    private boolean mRedelivery;
    /**
     * One binder serves every client. Its calls run on binder threads, not on the handler thread,
     * so they are not serialized with onHandleIntent.
     */
    private final IDeviceIDInterface.Stub mBinder = new DeviceIdBinder();

    public GTDeviceIDProviderService(String name) {
        super();
        mName = name;
    }

    public GTDeviceIDProviderService() {
        super();
        mName = "GTDeviceIDProviderService";
    }
    
    @Override
    /**
     * Called when The service is first created.
     */
    public void onCreate() {
		GTLog.DBGPRINTF(14, TAG + "onCreate() " + mName + "\n");
        super.onCreate();
        // Queued intents run here, off the main thread, so onHandleIntent may block without
        // stalling the UI.
        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();
        
        // This is set before any request is handled, because the storage code reads the
        // application context from GTBaseContext.
        GTBaseContext.getInstance().setContext(getApplicationContext());

        // getLooper blocks until the started thread has prepared its looper, so the handler always
        // gets a live looper.
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    /**
     * The service is starting, due to a call to startService().
     */
    public void onStart(Intent intent, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    /**
     * The service is starting, due to a call to startService().
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        GTLog.DBGPRINTF(16, TAG, "onStartCommand(" + intent + ", " + flags + ", " + startId + ")\n");
        onStart(intent, startId);
        // With redelivery on, the system restarts the service and redelivers the intent if the
        // process dies before stopSelf; otherwise it is not restarted.
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
   }

    /**
     * Called when the service dies.
     */
    public void onDestroy() {
    	GTLog.DBGPRINTF(16, TAG + "onDestroy()\n");

        // Quitting discards messages still queued, so intents not yet handled are dropped.
        mServiceLooper.quit();
    }

    /**
     * Return the communication channel to the service.
     * 
     * @param intent The Intent that was used to bind to this service.
     * @return The binder implementing {@link IDeviceIDInterface}.
     */
    public IBinder onBind(Intent intent) {
    	GTLog.DBGPRINTF(16, TAG + "onBind()\n");

        return this.mBinder;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same {@code GTDeviceIDProviderService}, but it will not hold up
     * anything else.
     * 
     * @param intent The arguments service's caller.
     */
    
    protected void onHandleIntent(Intent intent) {
        /*
         *  it's up to sub-classes to implement their processing algorithm in late binding way
         */
    }

    /**
     * Sets intent redelivery preferences.  Use this after the {@code GTDeviceIDProviderService}'s constructor.
     */
    public void setIntentRedelivery(boolean enabled) {
        // This only affects onStartCommand calls made after it is set.
        mRedelivery = enabled;
    }

    private final class ServiceHandler extends Handler {
        
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public final void handleMessage(Message msg) {
            onHandleIntent((Intent)msg.obj);

            // stopSelf(startId) stops the service only when this was the latest start request, so
            // later queued intents still run.
            GTDeviceIDProviderService.this.stopSelf(msg.arg1);
        }
    }
}
