package app.cytelin.com.bluedanble;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import app.cytelin.com.bluedanble.remote_service.AmlogService;
import app.cytelin.com.bluedanble.remote_service.ServiceCommunicator;
import app.cytelin.com.bluedanble.remote_service.ServiceMessageListener;

/**
 * Base Activity which binds to the service in onStart() and unbinds in onStop().
 */
public abstract class BaseServiceCommunicatorActivity extends AppCompatActivity implements ServiceMessageListener {


    private static final String TAG = BaseServiceCommunicatorActivity.class.getSimpleName();

    private ServiceCommunicator mServiceCommunicator;


    public BaseServiceCommunicatorActivity() {
        // Created in the constructor with this activity as listener, so it exists before any
        // lifecycle callback.
        mServiceCommunicator = new ServiceCommunicator(this);
    }

    /** Binds With Service */
    public void startServiceCommunicator(){
        mServiceCommunicator.doBindWachtelService();

    }

    /** Unbinds from Service */
    public void stopServiceCommunicator(){
        mServiceCommunicator.doUnbindService();
    }


    public void sendMessageToService(Bundle msg){
        mServiceCommunicator.sendMessageToService(msg);
    }


    /**
     * Checks if an Service is running or not.
     * If service is not running, the Activity will start and bind to the Service.
     * If the Service is running, the Activity only bind to the running Service.
     */
    private void handleRestartingAndBindingToService(){

        //Gucken, ob der mLOG Service schon irgendwie läuft, falls nicht, soll die Activity
        //das machen...

        if (!isMyServiceRunning(AmlogService.class)) {
            // Started explicitly, not only bound, so the service stays alive when onStop unbinds.
            startBlueDANService();
        }
        // Binding happens whether or not the start succeeded or was needed.
        startServiceCommunicator();

    }


    /**
     * Start Service
     */
    private void startBlueDANService() {
        // A failed start is only logged; binding is still attempted afterwards.
        try {
            Intent serviceIntent = new Intent( this, AmlogService.class );
            startService( serviceIntent );
        } catch (Exception e) {
            //ServerService could not be started
            Log.d(TAG, "StartService failed: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }


    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is on the fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d(TAG, "isMyServiceRunning: yes");
                return true;
            }
        }
        Log.d(TAG, "isMyServiceRunning: no");
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every onStart starts or binds again, paired with the unbind in onStop.
        handleRestartingAndBindingToService();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopServiceCommunicator();
    }


    /**
     * Called with each Bundle the service sends to this activity while it is bound.
     */
    @Override
    public abstract void parseRecvMessage(Bundle bundle);
}
