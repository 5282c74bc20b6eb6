package app.cytelin.com.bluedanble;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Intended to handle initialising global Stuff like Global Variables, Singletons, and so on.
 */
public class AmlogApplication extends Application{

    private static String TAG = AmlogApplication.class.getSimpleName();


    public static final String EXTRAS_INFO_CONNECTED_BLE_DEVICE = "ExtraConnectedBLEDevice";
    public static final String FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT = "FinishReasonsDisconnectedWithFailedReconnect";
    public static final String FINISH_REASON_FOR_ACTIVITY = "FinishReasonForActivity";

    public static final String DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME = "_blueDAN_Recording_MN!-?";
    public static final String DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME = "_blueDAN_TEMP_MN&%$";


    public static final int MAX_VALUE_PAKET_SIZE = 500;



    /**
     * TODO Realize User defined max ages of temporary stored data (and automatically deleting of!)
     * 1 day has 24 hours a 60 min a 60 sec a 1000 milliseconds.
     * It is an long and has a "L".
     */
    public static final long DEFAULT_ONLINE_TEMPORARY_VALUES_MAX_AGE = 1L * 24 * 60 * 60 * 1000;//~1 Day


    /**
     * Wie viele Versuche soll versucht werden die Verbindung zu einem Loggger zu halten, bzw. wieder herzustellen
     */
    public static final int MAX_RECONNECT_COUNT = 3;


    private static AmlogApplication instance;
    /**
     * Created statically, so the bus exists before onCreate runs. ThreadEnforcer.ANY lets events
     * be posted and handled on any thread, not only the main thread.
     */
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate was called");
        // getContext depends on this assignment and returns null until onCreate has run.
        instance = this;
    }


    /**
     * Callers must handle null when this is called before the Application has been created.
     */
    public static Context getContext() {
        return  instance != null ? instance.getApplicationContext() : null;
    }

    public static Bus getBus(){
        return bus;
    }
}
