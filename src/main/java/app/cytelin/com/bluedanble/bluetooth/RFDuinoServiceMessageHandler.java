/*
 * Service-side Android Handler that dispatches client messages by their what code. Codes 1 and 2
 * add or remove the sender's replyTo messenger as a client of the service. Any other code hands
 * the message's Bundle to the service's parseMessageFromClient. The service is held through a
 * WeakReference so the handler does not keep it alive, which means the service must still exist
 * when a message arrives.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.cytelin.com.bluedanble.remote_service.ServiceMessageHandlerListener;

import java.lang.ref.WeakReference;

public class RFDuinoServiceMessageHandler extends Handler {


    public static final int MSG_REGISTER_CLIENT    = 1;
    public static final int MSG_UNREGISTER_CLIENT  = 2;

    private static final String TAG = RFDuinoServiceMessageHandler.class.getSimpleName();
    private final WeakReference<RFduinoService> mService;
    ServiceMessageHandlerListener mListener;

    public RFDuinoServiceMessageHandler(ServiceMessageHandlerListener listener, RFduinoService service){

        mListener = listener;
        mService = new WeakReference<RFduinoService>(service);
    }



    @Override
    public void handleMessage(Message inMsg) {

        Bundle data = inMsg.getData();
        // Lets Parcelable values in the bundle be rebuilt with the app's own classes before the
        // service reads them.
        data.setClassLoader(getClass().getClassLoader());



        Log.v(TAG,"HandleMessage what="+inMsg.what);
        switch (inMsg.what) {
            case MSG_REGISTER_CLIENT:
                Log.v(TAG, "Register client");
                mService.get().registerClient(inMsg.replyTo);
                break;
            case MSG_UNREGISTER_CLIENT:
                Log.v(TAG, "Unregister client");
                mService.get().unregisterClient(inMsg.replyTo);
                break;
            default:

                mService.get().parseMessageFromClient(data);
                break;


        }
    }

}
